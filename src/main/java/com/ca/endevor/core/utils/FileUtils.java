package com.ca.endevor.core.utils;

import com.ca.endevor.ui.UIPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Static helpers that move content between java.io files and workspace resources.
 */
public class FileUtils {
    private FileUtils() {

    }

    /**
     * Clears contents of given file.
     * 
     * @param file
     * @param monitor
     * @throws CoreException
     */
    public static void clearFile(File file, IProgressMonitor monitor)
            throws CoreException {
        IFile resource = ResourcesPlugin.getWorkspace().getRoot()
                .getFileForLocation(Path.fromOSString(file.getAbsolutePath()));
        FileUtils.clearResource(resource, monitor);
    }

    /**
     * Clears contents of resource (file).
     * 
     * @param resource
     *            resource (file) whose contents should be clear.
     * @param monitor
     * @throws CoreException
     */
    public static void clearResource(IFile resource, IProgressMonitor monitor)
            throws CoreException {
        // Create empty content (another way to do that is to write empty string
        // in to file)
        InputStream newContents = new ByteArrayInputStream(new byte[0]);

        // Set file contents.
        resource.setContents(newContents, IResource.FORCE, monitor);
    }

    /**
     * Replaces contents of resource by contents of given file.
     * 
     * @param resource
     *            resource (file) which contents should be replaces.
     * @param replaceFile
     *            file which contents will be used for replacing.
     * @param monitor
     * @throws FileNotFoundException
     * @throws CoreException
     */
    public static void replaceResource(IFile resource, File replaceFile,
            IProgressMonitor monitor) throws FileNotFoundException,
            CoreException {
        // Read contents from given file.
        InputStream newContents = new FileInputStream(replaceFile);

        // Set file contents.
        resource.setContents(newContents, IResource.FORCE, monitor);
    }

    /**
     * oldFile is deleted first so newFile can take its name. Neither step reports failure to the
     * caller.
     */
    public static void replaceFile(File oldFile, File newFile) {
        // Brute force, just to force file deletion.
        oldFile.delete();
        newFile.renameTo(oldFile);
    }

    /**
     * Get hash code value of given file
     * 
     * @param file
     * @return hash code of the file contents
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static int getFileHashCode(File file) throws IOException,
            FileNotFoundException {
        return getFileHashCode(new FileInputStream(file));
    }

    /**
     * Get hash code value of given input stream
     * 
     * @param instream
     * @return hash code of the stream contents
     * @throws IOException
     */
    public static int getFileHashCode(InputStream instream) throws IOException {

        // The hash is built per 64000-byte chunk from the ByteBuffer hash of the bytes read. It
        // matches copyStream's value only when both see the same chunk sizes. An empty stream
        // yields HashCodeBuilder's initial value, 17. The stream is closed here.
        HashCodeBuilder builder = new HashCodeBuilder();
        ByteBuffer buffer = ByteBuffer.allocate(64000);

        int read = 0;
        try {
            while (read != -1) {
                buffer.clear();
                read = instream.read(buffer.array(), 0, buffer.array().length);
                if (read != -1) {
                    buffer.limit(read);
                    builder.append(buffer.hashCode());
                }
            }
        } finally {
            if (instream != null) {
                instream.close();
            }
        }
        return builder.toHashCode();
    }

    /**
     * Returns null when either file cannot be opened. Other IOExceptions propagate after both
     * streams are closed.
     */
    public static Integer copyFile(File from, File to) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        Integer hashCode = null;
        try {
            fis = new FileInputStream(from);
            fos = new FileOutputStream(to);
            hashCode = copyStream(fis, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }

        return hashCode;
    }

    /**
     * Hashes chunks the same way as getFileHashCode while copying. Both streams are left open; the
     * output is only flushed.
     */
    public static int copyStream(InputStream inputStream,
            OutputStream outputStream) throws IOException {
        HashCodeBuilder builder = new HashCodeBuilder();
        ByteBuffer buffer = ByteBuffer.allocate(64000);

        int read = 0;
        while (read != -1) {
            read = inputStream.read(buffer.array(), 0, buffer.array().length);
            if (read != -1) {
                buffer.limit(read);
                builder.append(buffer.hashCode());
                outputStream.write(buffer.array(), 0, read);
            }
        }
        outputStream.flush();

        return builder.toHashCode();
    }

    /**
     * Returns null on any I/O error. The input stream is never closed here.
     */
    public static Integer saveFile(InputStream inputStream, File file) {
        try (OutputStream outputStream = new FileOutputStream(file)) {
            return copyStream(inputStream, outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets File corresponding to IFile resource.
     * 
     * @param resource
     *            IFile resource which corresponding file should be found.
     * @return File corresponding to given IFile resource.
     */
    public static File getFile(IFile resource) {
        // Built from the location URI, so a linked resource resolves to its target file.
        return new File(resource.getLocationURI());
    }

    /**
     * Gets IFile resource of the project with the name of given File. Tries
     * refresh resource.
     * 
     * @param file
     *            used for searching corresponding IFile.
     * @param project
     *            IProject from which IFile should be taken.
     * @param readOnly
     *            flag, whether file should be read only
     * @return IFile resource corresponding to given File.
     */
    public static IFile getFileResource(File file, IProject project,
            boolean readOnly) {
        // Check if file and project are not null.
        if ((file == null) || (project == null)) {
            return null;
        }

        // Prepare project, if isn't exists create it and open
        if (!project.exists()) {
            try {
                project.create(null);
                project.open(null);
                if (project.getName().equals(
                        "EndevorSearchResults")) {
                    project.setHidden(true);
                }
            } catch (CoreException e) {
                UIPlugin.logError(e);
            }
        }

        // Get IFile from project
        IFile fileResource = project.getFile(file.getName());

        try {
            // Refresh resource and set read only flag
            // according to given parameter.
            fileResource.refreshLocal(IResource.DEPTH_ZERO, null);
            ResourceAttributes attributes = new ResourceAttributes();
            attributes.setReadOnly(readOnly);

            if (fileResource.exists()) {
                fileResource.setResourceAttributes(attributes);
            }
        } catch (CoreException e) {
            // Errors for the "EndevorSearchResults" project are silently dropped.
            if (!project.getName().equals(
                    "EndevorSearchResults")) {
                UIPlugin.logError(e);
            }
        }

        return fileResource;
    }

    /**
     * Gets IFile resource which links to given File according given folder
     * name.
     * 
     * @param file
     *            used for searching corresponding IFile.
     * @param name
     *            name of the link which be created
     * @param dir
     *            directory in the project, in which file lies.
     * @param project
     *            IProject from which IFile should be taken.
     * @param readOnly
     *            flag, whether file should be read only
     * @return IFile resource linked to given File.
     */
    public static IFile getFileResourceLink(File file, String name, String dir,
            IProject project, boolean readOnly) {
        // Check if file and project are not null.
        if ((file == null) || (project == null)) {
            return null;
        }

        // Prepare project, if isn't exists create it and open
        FileUtils.prepareProject(project);

        IFile fileResource = FileUtils.getResourceFromDir(name, dir, project);
        try {
            // Create link and set read only flag
            // according to given parameter.
            fileResource.createLink(file.toURI(), IResource.REPLACE, null);
            ResourceAttributes attributes = new ResourceAttributes();
            attributes.setReadOnly(readOnly);
            fileResource.setResourceAttributes(attributes);
        } catch (CoreException e) {
            if (!project.getName().equals(
                    "EndevorSearchResults")) {
                UIPlugin.logError(e);
            }
        }

        return fileResource;
    }

    public static void prepareProject(IProject project) {
        if (project == null) {
            return;
        }
        // Prepare project, if isn't exists create it and open
        if (!project.exists()) {
            try {
                project.create(null);
                project.open(null);
                if (project.getName().equals(
                        "EndevorSearchResults")) {
                    project.setHidden(true);
                }
            } catch (CoreException e) {
                UIPlugin.logError(e);
            }
        }

    }

    /**
     * A null dir puts the file in the project root. Otherwise the folder is created first, and any
     * failure, e.g. the folder already existing, is ignored.
     */
    public static IFile getResourceFromDir(String name, String dir,
            IProject project) {
        IFile resource;
        if (dir != null) {
            IFolder folder = project.getFolder(dir);
            try {
                folder.create(true, false, null);
            } catch (CoreException e) {
                // Ignore
            }
            resource = folder.getFile(name);
        } else {
            resource = project.getFile(name);
        }

        return resource;
    }

    public static IFile copyToResource(File file, String name, String dir,
            IProject project, boolean readOnly) {
        // Check if file and project are not null.
        if ((file == null) || (project == null)) {
            return null;
        }

        // Prepare project, if isn't exists create it and open
        FileUtils.prepareProject(project);

        IFile fileResource = FileUtils.getResourceFromDir(name, dir, project);
        try {
            // Copy file and set read only flag
            // according to given parameter.
            IPath sourceFile = Path.fromOSString(file.getAbsolutePath());
            fileResource.copy(sourceFile, IResource.REPLACE, null);
            ResourceAttributes attributes = new ResourceAttributes();
            attributes.setReadOnly(readOnly);
            fileResource.setResourceAttributes(attributes);
        } catch (CoreException e) {
            if (!project.getName().equals(
                    "EndevorSearchResults")) {
                UIPlugin.logError(e);
            }
        }

        return fileResource;
    }

    /**
     * The name is f's path plus "_" plus a ddMMyyyyHHmmss stamp plus ".tmp", so the file sits next
     * to f. Two calls in the same second get the same name. A null f gives "tempFile_<stamp>.tmp"
     * in the working directory.
     */
    public static File createTempFile(File f) {
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
        Date date = new Date();
        String ts = dateFormat.format(date);

        String fileName = "tempFile";
        if (f != null) {
            fileName = f.getPath();
        }

        File tmpFile = new File(fileName + "_" + ts + ".tmp");
        return tmpFile;
    }

    /**
     * Checks each line against sourceLength. truncateLines 2 only checks, 1 truncates any overlong
     * line, and other values truncate only when the excess is blank. Lines left long get a problem
     * marker: a warning for blank excess, an error otherwise. Example: with sourceLength 80, an
     * 85-character line ending in five spaces is cut to 80 unless truncateLines is 2. Returns null
     * for a missing resource, a check-only run or an I/O or marker error (both logged). Otherwise
     * it returns the content hash of the file as it ends up.
     */
    public static Integer checkFile(IFile resource, int sourceLength,
            int truncateLines) {

        if (!resource.exists()) {
            return null;
        }

        File f = getFile(resource);
        File tmpFile = createTempFile(f);

        Integer hashCode = null;

        // 2 means lines are only checked, the file is not rewritten
        boolean update = true;
        if (truncateLines == 2) {
            update = false;
        }

        FileInputStream fiStream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        FileOutputStream foStream = null;
        DataOutputStream out = null;
        BufferedWriter bw = null;
        try {
            if (update) {
                foStream = new FileOutputStream(tmpFile);
                out = new DataOutputStream(foStream);
                bw = new BufferedWriter(new OutputStreamWriter(out));
            }

            fiStream = new FileInputStream(f);
            in = new DataInputStream(fiStream);
            br = new BufferedReader(new InputStreamReader(in));

            String strLine;
            int lineNumber = 0;

            // Problem markers on this file are cleared first, so each run replaces the previous
            // run's markers.
            resource.deleteMarkers(IMarker.PROBLEM, false, 0);

            boolean wasTrimmed = false;

            while ((strLine = br.readLine()) != null) {
                ++lineNumber;

                if (strLine.length() > sourceLength) {
                    String lineExtent = strLine.substring(sourceLength);
                    if ((lineExtent.trim().isEmpty() || truncateLines == 1)
                            && update) {
                        strLine = strLine.substring(0, sourceLength);
                        wasTrimmed = true;
                    } else {
                        IMarker marker = resource
                                .createMarker(IMarker.PROBLEM);
                        marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
                        if (lineExtent.trim().isEmpty()) {
                            marker.setAttribute(IMarker.SEVERITY,
                                    IMarker.SEVERITY_WARNING);
                        } else {
                            marker.setAttribute(IMarker.SEVERITY,
                                    IMarker.SEVERITY_ERROR);
                        }
                        marker.setAttribute(IMarker.MESSAGE,
                                "Line exceeds Type Source Length ("
                                        + sourceLength + ")");
                    }
                }

                if (update) {
                    // readLine drops line terminators, so the rewrite uses "\n" everywhere,
                    // including after the last line.
                    bw.write(strLine + "\n");
                }
            }

            br.close();
            in.close();
            fiStream.close();

            if (update) {
                bw.flush();
                bw.close();
                out.close();
                foStream.close();

                // The original is overwritten only when some line was trimmed. Otherwise it stays
                // byte-for-byte as it was.
                if (wasTrimmed) {
                    hashCode = copyFile(tmpFile, f);
                } else {
                    hashCode = getFileHashCode(f);
                }

                // A temp file that cannot be deleted now is removed at JVM exit.
                if (!tmpFile.delete()) {
                    tmpFile.deleteOnExit();
                }
            }
        } catch (IOException e) {
            UIPlugin.logError(e);
        } catch (CoreException e) {
            UIPlugin.logError(e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                // Ignore
            }
            // Gone already after a finished rewrite; after a failure the partial copy goes here.
            tmpFile.delete();
        }

        return hashCode;
    }

    /**
     * Falls back to "/Temp" when java.io.tmpdir is not an existing directory, creating it if
     * needed. Trailing slashes or backslashes are then stripped.
     */
    public static String getTempDir() {
        String dir = System.getProperty("java.io.tmpdir");
        if (!FileUtils.dirExists(dir)) {
            dir = "/Temp";
            File fdir = new File(dir);
            if (fdir.isDirectory()) {
                dir = convertToCanonical(dir);
            } else {
                fdir.mkdirs();
                dir = convertToCanonical(dir);
            }
        }
        dir = TextUtils.stripIfEndsWith(dir, "\\");
        dir = TextUtils.stripIfEndsWith(dir, "/");

        return dir;
    }

    /**
     * Null gives null. If canonicalization fails, the input is returned unchanged.
     */
    public static String convertToCanonical(String fileName) {
        if (fileName == null) {
            return null;
        }

        // Fix device separators on Windows.

        File ftemp = new File(fileName);

        try {
            fileName = ftemp.getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * A null or empty path counts as not existing.
     */
    public static boolean dirExists(String dir) {
        if (dir == null || dir.equals("")) {
            return false;
        }

        File fdir = new File(dir);
        return fdir.isDirectory();
    }

    /**
     * Writes with the platform default charset. Returns false on any exception.
     */
    public static boolean writeEntireFile(String strOutputFileName,
            String strText) {
        boolean success = false;
        // Create file
        try (BufferedWriter out = new BufferedWriter(new FileWriter(
                strOutputFileName))) {
            out.write(strText);
            out.flush();

            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Removes only one trailing separator, e.g. "/a/b/" becomes "/a/b" and "/" becomes "".
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }

        int len = path.length();
        if (len > 0 && path.charAt(len - 1) == File.separatorChar) {
            return path.substring(0, len - 1);
        }

        return path;
    }
}
