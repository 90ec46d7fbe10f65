package com.ca.endevor.core.utils;

import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.ui.UIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

public class IOUtils {
    private IOUtils() {

    }

    /**
     * Every line gets "\n" appended, so "a\r\nb" becomes "a\nb\n". Decoding uses the platform
     * default charset. On an IOException, whatever was read so far is returned.
     */
    public static String readInputStreamToString(InputStream inputStream) {
        StringBuffer sb = new StringBuffer();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                inputStream))) {
            String str;
            while ((str = in.readLine()) != null) {
                sb.append(str);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            UIPlugin.logError("E00005: Error while processing the Attachments",
                    e);
        }

        String output = sb.toString();
        return (output == null) ? "" : output;
    }

    /**
     * Writes into a "Temp" folder under the current project's directory, built from the workspace
     * root location plus the project's full path. Returns null when the temp file cannot be
     * created or written; a partly written file is deleted. The input stream is closed either way.
     */
    public static File writeToTempFile(InputStream instream) {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();
        IProject eclipseProject = root.getProject(CurrentProject.getInstance()
                .getCurrent().getName());
        File path = new File(root.getLocation().toPortableString()
                + eclipseProject.getFullPath());
        File tempPath = new File(path.toString() + File.separator + "Temp");
        if (!tempPath.exists() && !tempPath.isDirectory()) {
            tempPath.mkdir();
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("temp", ".cmp", tempPath);
            Files.copy(instream, tempFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            instream.close();

        } catch (IOException e) {
            UIPlugin.logError(e);
            org.apache.commons.io.IOUtils.closeQuietly(instream);
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }
        }
        return tempFile;
    }

    /**
     * Read the given file to string
     * 
     * @param file
     * @return contents of the file
     * @throws Exception
     */
    public static String readFileToString(File file) throws Exception {
        // Reads the whole file into memory and decodes it with the platform default charset.
        String fileContent = new String(Files.readAllBytes(Paths.get(file
                .getAbsolutePath())));
        return fileContent;
    }
}
