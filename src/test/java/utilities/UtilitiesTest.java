/*
 * Unit tests of the utility classes: ConfigurationFile persistence, a FileZipper round trip,
 * MyFile comparison and copy, the name filters, PercentageWriter output, and StringMonitor locking
 * between threads. Each test works on files in a temporary folder.
 */
package utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {
	@Rule public TemporaryFolder folder=new TemporaryFolder();

	File file(String name, String content) throws Exception {
		File file=new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void configurationFileKeepsValuesOfOtherKeys() throws Exception {
		String path=new File(folder.getRoot(), "test.config").getPath();
		// A fresh instance for each call shows that values live in the file, not in the object.
		assertNull(new ConfigurationFile(path).readValue("Port"));
		new ConfigurationFile(path).writeValue("Port", "4445");
		new ConfigurationFile(path).writeValue("MaxConnections", "3");
		assertEquals("4445", new ConfigurationFile(path).readValue("Port"));
		assertEquals("3", new ConfigurationFile(path).readValue("MaxConnections"));
		assertNull(new ConfigurationFile(path).readValue("ClusterMode"));
	}

	@Test
	public void fileZipperDecompressGivesCompressedBytes() throws Exception {
		File model=file("model.xml", "<model>some content</model>");
		File zip=new File(folder.getRoot(), "model.zip");
		File unzipped=new File(folder.getRoot(), "unzipped.xml");
		FileZipper zipper=new FileZipper(System.out, System.err);
		zipper.compress(model, zip, false);
		zipper.decompress(zip, unzipped);
		assertArrayEquals(Files.readAllBytes(model.toPath()), Files.readAllBytes(unzipped.toPath()));
	}

	@Test
	public void myFileComparesContentAndCopies() throws Exception {
		File a=file("a.xml", "<a/>");
		File b=file("b.xml", "<b/>");
		assertTrue(MyFile.compareFilesContent(a, file("c.xml", "<a/>")));
		assertFalse(MyFile.compareFilesContent(a, b));
		// "<a />" differs from "<a/>" by one space, so the comparison is byte for byte.
		assertFalse(MyFile.compareFilesContent(a, file("d.xml", "<a />")));
		MyFile.copy(a, b);
		assertTrue(MyFile.compareFilesContent(a, b));
	}

	@Test
	public void filtersSelectModelFilesAndFolders() throws Exception {
		new File(folder.getRoot(), "folder.xml").mkdir();
		file("a.xml", "");
		file("b.TN", "");
		// c.tn is left out, so the extension list is case-sensitive. folder.xml is left out of the
		// model list but is the only name DirectoryFilter returns.
		file("c.tn", "");
		file("d.txt", "");
		String[] models=folder.getRoot().list(new FileFilter("xml TN"));
		Arrays.sort(models);
		assertArrayEquals(new String[] {"a.xml", "b.TN"}, models);
		assertArrayEquals(new String[] {"folder.xml"}, folder.getRoot().list(new DirectoryFilter()));
	}

	@Test
	public void percentageWriterReplacesChangedPercentage() throws Exception {
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		PrintStream out=new PrintStream(bytes, true);
		PercentageWriter writer=new PercentageWriter(0, 200, out, out);
		writer.write(0);
		writer.write(1);
		writer.write(20);
		writer.write(200);
		// With a range of 0 to 200, write(1) is still 0 % and writes nothing. 20 gives 10 %, so
		// three backspaces erase "0 %", and 200 gives 100 %, erasing the four characters of "10
		// %".
		assertEquals("0 %\b\b\b10 %\b\b\b\b100 %", bytes.toString());
	}

	@Test
	public void stringMonitorRefusesHeldStringToOtherThread() throws Exception {
		final StringMonitor monitor=new StringMonitor();
		final boolean[] entered=new boolean[2];
		Thread other=new Thread() {
			public void run() {
				entered[0]=monitor.tryEnter("model.xml");
				entered[1]=monitor.tryEnter("other.xml");
			}
		};
		// The main thread holds "model.xml", so the other thread must fail on it but still get
		// "other.xml"; after exit, the name is free for another thread.
		assertTrue(monitor.tryEnter("model.xml"));
		other.start();
		other.join();
		assertFalse(entered[0]);
		assertTrue(entered[1]);
		monitor.exit("model.xml");
		other=new Thread() {
			public void run() {
				entered[0]=monitor.tryEnter("model.xml");
			}
		};
		other.start();
		other.join();
		assertTrue(entered[0]);
	}
}
