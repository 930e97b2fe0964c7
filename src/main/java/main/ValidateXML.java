/*
 * Checks XML files against a W3C XML Schema from the command line and prints OK or each problem
 * for every file. main turns the arguments into a schema path and a file list, builds one
 * Validator and runs it on each file in turn. One ValidateXML instance is the error handler for
 * both the schema factory and the validator, so warnings and errors all land in its shared errors
 * list. That list is cleared after each file; without this, one file's problems would be reported
 * again for the next.
 */
package main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This program will validate XML files against a XML schema.
 */
public class ValidateXML implements ErrorHandler
{
	/**
	 * Messages gathered for the file being validated; any entry, even a warning, marks that file
	 * as failed.
	 */
	private final List<String>	errors		= new ArrayList<String>();
	private static final int			STATE_FILES	= 1;
	private static final int				STATE_DIRS	= 2;

	public static void main(String[] args)
	{
		List<String> xmls = new ArrayList<String>();
		String xsd = null;
		// Stays 0 until the first flag, and a flag sets the mode for all later arguments. For
		// "s.xsd -f a.xml -d conf" this gives xsd "s.xsd", then a.xml, then every *.xml file in
		// conf.
		int state = 0;
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-f"))
			{
				state = STATE_FILES;
			}
			else if (args[i].equals("-d"))
			{
				state = STATE_DIRS;
			}
			else
			{
				if ((state & STATE_DIRS) != 0)
				{
					String[] names = new File(args[i]).list(new FilenameFilter()
					{
						@Override
						public boolean accept(File dir, String name)
						{
							return name.endsWith(".xml");
						}
					});
					// list() gives null for a path that isn't a directory or can't be read.
					if (names == null)
					{
						System.out.println("Not a readable directory: '" + args[i] + "'");
						continue;
					}
					for (String name : names)
					{
						xmls.add(new File(args[i], name).getAbsolutePath());
					}
				}
				else if ((state & STATE_FILES) != 0)
				{
					xmls.add(args[i]);
				}
				else
				{
					// Only arguments before any flag arrive here; if there are several, the last
					// one wins.
					xsd = args[i];
				}
			}
		}

		// usage() exits the program, so the code below never runs without input files.
		if (xmls.size() == 0)
		{
			System.out.println("No input-files");
			usage();
		}

		ValidateXML xmlUtil = new ValidateXML();

		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		factory.setErrorHandler(xmlUtil);

		Validator validator = null;
		try
		{
			Schema schema;
			// Without a schema file, newSchema() returns a schema that takes its declarations from
			// the location hints inside each document.
			if (xsd != null)
				schema = factory.newSchema(new File(xsd));
			else
				schema = factory.newSchema();
			validator = schema.newValidator();
			validator.setErrorHandler(xmlUtil);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}

		for (String filename : xmls)
		{
			System.out.print("Validation of '" + filename + "'");
			if (xsd != null)
				System.out.print(" against '" + xsd + "'");
			System.out.print(" ... ");

			try
			{
				File xml = new File(filename);

				XMLReader reader = XMLReaderFactory.createXMLReader();

				SAXSource source = new SAXSource(reader, new InputSource(new FileInputStream(xml)));
				// The file's own location, so that a relative schema location it names resolves against it.
				source.setSystemId(xml.toURI().toString());

				validator.validate(source);
			}
			catch (Exception e)
			{
				// Failures such as an unreadable file are reported like validation errors, and the
				// loop goes on with the next file.
				xmlUtil.errors.add(e.getMessage());
			}

			if (xmlUtil.errors.size() != 0)
			{
				System.out.printf("Failed:\n");
				for (String error : xmlUtil.errors)
				{
					System.out.println("\t" + error);
				}
			}
			else
				System.out.println("OK");
			// Resets the list so the next file starts with no messages.
			xmlUtil.errors.clear();
		}
	}

	private static void usage()
	{
		System.out.println("Usage: java -jar validateXML.jar [<yourSchemaFile>] [-f <fileList>][-d <dirList>]");
		System.out.println("\tYou may specify multiple input-files with \"-f\".");
		System.out.println("\tAdditionally you can add folders to scan for *.xml files with \"-d\".");
		System.out.println();
		System.out.println("For example:");
		System.out.println("\tjava -jar validateXML.jar mySchema.xsd -f myFile.xml");
		System.out.println("\tjava -jar validateXML.jar mySchema.xsd -d ./myDir/ myOtherDir/");

		System.exit(1);
	}

	/**
	 * error and warning only record the problem and don't rethrow it, so validation goes on and
	 * can report several problems for one file.
	 */
	@Override
	public void error(SAXParseException exception) throws SAXException
	{
		addError(exception);
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException
	{
		addError(exception);
	}

	@Override
	public void warning(SAXParseException exception) throws SAXException
	{
		addError(exception);
	}

	private void addError(SAXParseException e)
	{
		// SAX gives -1 for a row or column it doesn't know.
		errors.add("Row " + e.getLineNumber() + ", Column " + e.getColumnNumber() + ": " + e.getMessage());
	}
}
