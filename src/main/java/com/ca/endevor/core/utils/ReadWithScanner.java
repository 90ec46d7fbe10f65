package com.ca.endevor.core.utils;

import com.ca.endevor.model.Component;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Parses a line-oriented report and collects one Component per listed entry found under the input
 * or output component headers. Components accumulate across all lines read. Type 1 marks input
 * components and type 2 marks output components.
 */
public class ReadWithScanner{
	/**
	 * Header lines are matched by exact equality, including the leading space and the dash counts.
	 * A header with other padding is treated as ordinary content.
	 */
	private static String inputcomponnets = " ---------------------------   INPUT COMPONENTS   ------------------------------";
	private static String outputcomponents = " ---------------------------  OUTPUT COMPONENTS  -------------------------------";
	/**
	 * Any line starting with a space and four dashes that is not one of the two headers ends the
	 * current section. The headers also start with this prefix, so they must be checked before it.
	 */
	private static String componentreportdelimiter = " ----";
	private final File fFile;
	private final InputStream inputstream;
	private List<Component> components = new ArrayList<Component>();
	private boolean inputcomponent = false;
	private boolean outputcomponent = false;
	/**
	 * Holds the values of the most recent STEP: line. Every component built afterwards copies them
	 * until the next STEP: line, even across sections.
	 */
	private Step tempraryStep = new Step();

	public ReadWithScanner(String aFileName) {
		fFile = new File(aFileName);
		inputstream = null;
	}

	public ReadWithScanner(InputStream input) {
		fFile = null;
		inputstream = input;
	}

	/** Template method that calls {@link #processLine(String)}. */
	public final void processLineByLine() throws FileNotFoundException {
		Scanner scanner=null;
		if(inputstream == null)
		{
			  scanner = new Scanner(new FileReader(fFile));
		}else 
		{
			  scanner = new Scanner(inputstream);
		}
		try {
			while (scanner.hasNextLine()) {
				processLine(scanner.nextLine());
			}
		} finally {
			/*
			 * the try-finally block ensures that scanner.close will always
			 * be run, even if an exception is thrown
			 */
			scanner.close();
		}
	}

	public List<Component> getComponents() {
		return components;
	}

	public void setComponents(List<Component> components) {
		this.components = components;
	}

	/**
	 * Overridable method for processing lines in different ways.
	 * 
	 * <P>This method provides a default implementation that parses the lines
	 * into tokens delimited by whitespace. In effect, it is a kind of
	 * a one-argument <tt>split</tt> that is convenient in many cases.
	 *
	 * @param aLine from the input file.
	 */
	protected void processLine(String aLine) {
		//use a second Scanner to parse token
		Scanner scanner = new Scanner(aLine);
		if(aLine.equals(inputcomponnets)){
			System.out.println("******Input components are comming******");
			inputcomponent = true;
			outputcomponent=false;
			scanner.close();
			return ;
		}
		if(aLine.equals(outputcomponents)){
			System.out.println("******OUTPUTS are here******");
			outputcomponent = true;
			inputcomponent = false;
			scanner.close();
			return ;
		}
		if(aLine.startsWith(componentreportdelimiter)){
			System.out.println("******Report section delimiter******");
			outputcomponent=false;
			inputcomponent=false;
			scanner.close();
			return ;
		}
		// Lines outside any section are ignored.
		if(inputcomponent)
		{
			System.out.println("inputcomponet is set");
			while ( scanner.hasNext() ){
				String token = scanner.next();
				// A STEP line is read as "STEP: name k=v k=v k=v". The three values after '='
				// become dd, vol and dsn. Fewer tokens make next() throw NoSuchElementException.
				if(token.equals("STEP:"))
				{
					log("This is STEP Line");
					tempraryStep.setStep(scanner.next());
					tempraryStep.setDd(getEqualtoValue(scanner.next()));
					tempraryStep.setVol(getEqualtoValue(scanner.next()));
					tempraryStep.setDsn(getEqualtoValue(scanner.next()));
					log(tempraryStep.toString());
				}else if(token.equals("MEMBER"))
				{
					log("got member line, prepare for next line");
					break;
				}
				else
				{
					// The first token is the change level and the next is the member name. If more
					// tokens follow, ten fields are read in fixed order and an eleventh is
					// optional. Any tokens left after that start another component.
					Component component = new Component(tempraryStep.getStep(), tempraryStep.getDd(), tempraryStep.getVol(), tempraryStep.getDsn());
					component.setComponentType(1);
					component.setChangelevel(token);
					component.setMember(scanner.next());//set member name
					//Need to handle truncated stage id list scenario
					if( scanner.hasNext()){
						component.setVvll(scanner.next());
						component.setDate(scanner.next());
						component.setTime(scanner.next());
						component.setSystem(scanner.next());
						component.setSubsystem(scanner.next());
						component.setElement(scanner.next());
						component.setType(scanner.next());
						component.setStg(scanner.next());
						component.setSte(scanner.next());
						component.setEnv(scanner.next());
						//some components don't have environment id listed in the JCL, hence, make sure there is no error,need to handle truncated envid list scenario
						if(scanner.hasNext()){
							component.setLd(scanner.next());
						}
					}
					components.add(component);
					log(component.toString());
				}
			}
		}else if(outputcomponent)
		{
			System.out.println("outputcomponet is set");
			while ( scanner.hasNext() ){
				String token = scanner.next();
				if(token.equals("STEP:"))
				{
					log("This is STEP Line");
					tempraryStep.setStep(scanner.next());
					tempraryStep.setDd(getEqualtoValue(scanner.next()));
					tempraryStep.setVol(getEqualtoValue(scanner.next()));
					tempraryStep.setDsn(getEqualtoValue(scanner.next()));
					log(tempraryStep.toString());
				}else if(token.equals("MEMBER"))
				{
					log("got member line, prepare for next line");
					break;
				}
				else
				{
					Component component = new Component(tempraryStep.getStep(), tempraryStep.getDd(), tempraryStep.getVol(), tempraryStep.getDsn());
					component.setComponentType(2);
					component.setChangelevel(token);
					component.setMember(scanner.next());//set member name
					//Need to handle truncated stage id list scenario
					if( scanner.hasNext()){						
					component.setVvll(scanner.next());
					component.setDate(scanner.next());
					component.setTime(scanner.next());
					component.setSystem(scanner.next());
					component.setSubsystem(scanner.next());
					component.setElement(scanner.next());
					component.setType(scanner.next());
					component.setStg(scanner.next());
					component.setSte(scanner.next());
					component.setEnv(scanner.next());
					//some components don't have env id listed in the JCL, hence, make sure there is no error
					if(scanner.hasNext()){
						component.setLd(scanner.next());
					}
					}
					components.add(component);
					log(component.toString());
				}
			}
			scanner.close();
		}
	}

	private static void log(Object aObject){
		System.out.println(String.valueOf(aObject));
	}
	/**
	 * Returns the text between the first and second '='. For example, "DD=SYSIN" gives "SYSIN" and
	 * "A=B=C" gives "B". A token without '=' throws ArrayIndexOutOfBoundsException.
	 */
	private String getEqualtoValue(String token)
	{
		String[] tokens = token.split("=");
		return tokens[1];
	}

	private class Step{
		private String step;
		private String dd;
		private String vol;
		private String dsn;

		public String getStep() {
			return step;
		}
		public void setStep(String step) {
			this.step = step;
		}
		public String getDd() {
			return dd;
		}
		public void setDd(String dd) {
			this.dd = dd;
		}
		public String getVol() {
			return vol;
		}
		public void setVol(String vol) {
			this.vol = vol;
		}
		public String getDsn() {
			return dsn;
		}
		public void setDsn(String dsn) {
			this.dsn = dsn;
		}

		@Override
		public String toString(){
			// String.valueOf keeps a null step from throwing; it prints as "null".
			return new StringBuilder(String.valueOf(step)).append(" ").append(dd)
									.append(" ").append(vol).append(" ")
									.append(dsn)
									.toString();
		}
		
	}

}
