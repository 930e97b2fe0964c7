/*
 * Tests the command-line XML validator end to end by launching it as a separate JVM and checking
 * its exit code and the exact text it prints. Before each test, a schema and one valid document
 * are written into a fresh temporary folder. That folder is also the child's working directory, so
 * relative file names in the arguments resolve there. Each test adds its own files, and the helper
 * that runs the program returns stdout and stderr merged.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program in a child JVM, from a temporary folder, since main() calls System.exit.
 */
public class ValidateXMLTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	@Before
	public void writeFiles() throws Exception
	{
		// The schema allows only a root element 'a' holding an int, so '<a>1</a>' passes while
		// '<a>x</a>' fails.
		write("s.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a' type='xs:int'/></xs:schema>");
		write("good.xml", "<a>1</a>");
	}

	private String write(String name, String content) throws Exception
	{
		File file = new File(tmp.getRoot(), name);
		// Creates subfolders such as 'dir' for nested names like 'dir/in.xml'.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getAbsolutePath();
	}

	private String run(int exitCode, String... args) throws Exception
	{
		// Reuses the test's own java binary and classpath, so the child finds the compiled
		// main.ValidateXML.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "main.ValidateXML"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot stall on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The captured output is the assertion message, so a wrong exit code shows what the
		// program printed.
		assertEquals(out, exitCode, process.waitFor());
		return out;
	}

	@Test
	public void validatesFilesAgainstSchema() throws Exception
	{
		write("bad.xml", "<a>x</a>");
		write("broken.xml", "<a>");
		// The exit code stays 0 even when documents fail, and the repeated good.xml is validated a
		// second time.
		String out = run(0, "s.xsd", "-f", "good.xml", "bad.xml", "missing.xml", "broken.xml", "good.xml");
		assertEquals("Validation of 'good.xml' against 's.xsd' ... OK\n"
				+ "Validation of 'bad.xml' against 's.xsd' ... Failed:\n"
				+ "\tRow 1, Column 9: cvc-datatype-valid.1.2.1: 'x' is not a valid value for 'integer'.\n"
				+ "\tRow 1, Column 9: cvc-type.3.1.3: The value 'x' of element 'a' is not valid.\n"
				+ "Validation of 'missing.xml' against 's.xsd' ... Failed:\n"
				+ "\tmissing.xml (No such file or directory)\n"
				+ "Validation of 'broken.xml' against 's.xsd' ... Failed:\n"
				+ "\tRow 1, Column 4: XML document structures must start and end within the same entity.\n"
				+ "\tXML document structures must start and end within the same entity.\n"
				+ "Validation of 'good.xml' against 's.xsd' ... OK\n", out);
	}

	@Test
	public void scansFolders() throws Exception
	{
		String inDir = write("dir/in.xml", "<a>2</a>");
		write("dir/skipped.txt", "<b/>");
		// The unreadable directory is reported before any validation. The .txt file in the folder
		// is skipped, and documents found by scanning are printed with their absolute path.
		assertEquals("Not a readable directory: 'missing'\n"
				+ "Validation of 'good.xml' against 's.xsd' ... OK\n"
				+ "Validation of '" + inDir + "' against 's.xsd' ... OK\n", run(0, "s.xsd", "-f", "good.xml", "-d", "dir", "missing"));
	}

	@Test
	public void validatesAgainstSchemasTheFilesName() throws Exception
	{
		String named = write("dir/named.xml",
				"<a xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='../s.xsd'>3</a>");
		// Without a schema argument, each document uses the schema it references, so good.xml,
		// which references none, fails.
		assertEquals("Validation of 'good.xml' ... Failed:\n"
				+ "\tRow 1, Column 4: cvc-elt.1.a: Cannot find the declaration of element 'a'.\n"
				+ "Validation of '" + named + "' ... OK\n", run(0, "-f", "good.xml", "-d", "dir"));
	}

	@Test
	public void printsUsageWithoutInputFiles() throws Exception
	{
		assertTrue(run(1).startsWith("No input-files\nUsage: java -jar validateXML.jar"));
		assertTrue(run(1, "s.xsd").startsWith("No input-files\nUsage:"));
	}

	@Test
	public void stopsOnSchemaThatCannotBeLoaded() throws Exception
	{
		write("broken.xsd", "<xs:schema");
		String out = run(1, "broken.xsd", "-f", "good.xml");
		// A schema that cannot be parsed ends the run with exit code 1 before any document is
		// validated.
		assertTrue(out, out.startsWith("org.xml.sax.SAXParseException"));
		assertFalse(out, out.contains("Validation of"));
	}
}
