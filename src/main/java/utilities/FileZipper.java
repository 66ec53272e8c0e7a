package utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility class to compress a file to a zip file and to decompress a file from a zip file.
 */
public class FileZipper {
	/** written to the output */
	PrintStream out;
	/** written to the error output */
	PrintStream err;

	/**
	 * Constructor is used to set the writers.
	 * @param out: used to write
	 * @param err: used to write to the error output
	 */
	public FileZipper(PrintStream out, PrintStream err) {
		this.out=out;
		this.err=err;
	}

	/**
	 * compresses a file to a zip file
	 * @param file Source File that will be compressed
	 * @param zipFile Destination Zip File
	 * @param print shows flag compression in percentage on screen
	 */
	public void compress(File file, File zipFile, boolean print) throws FileNotFoundException, IOException {
		if(print) {
			System.out.print("Compressing: '"+file.getName()+"' ("+file.length()+" Bytes) ... ");
		}
		FileInputStream fis=new FileInputStream(file);
		ZipOutputStream zos;
		try {
			zos=new ZipOutputStream(new FileOutputStream(zipFile));
		}
		catch(FileNotFoundException e) {
			fis.close();
			throw e;
		}
		zos.setMethod(ZipOutputStream.DEFLATED);
		// The archive holds one entry named after the file's base name, without its directory.
		ZipEntry ze=new ZipEntry(file.getName());
		zos.putNextEntry(ze);

		// Progress runs from 0 to the file length in bytes; the percentage is printed only when
		// print is set.
		PercentageWriter writer=new PercentageWriter(0, file.length(), out, err);
		long total_in=0;

		try {
			int count;
			byte[] buf=new byte[1024];
			if(print) writer.write(total_in);
			while((count=fis.read(buf, 0, buf.length))!=-1) {
				zos.write(buf, 0, count);
				total_in+=count;
				if(print) writer.write(total_in);
			}
		}
		finally {
			// The entry is closed before the stream, so the archive is completed even when reading
			// fails.
			zos.closeEntry();
			fis.close();
			zos.close();
		}
	}

	/**
	 * decompresses a zip file to a output file.
	 * @param zipFile the zip file
	 * @param decompressedFile the decompressed file will be placed here
	 */
	public void decompress(File zipFile, File decompressedFile) throws FileNotFoundException, IOException {
		ZipInputStream zis=new ZipInputStream(new FileInputStream(zipFile));
		byte[] buf=new byte[1024];
		FileOutputStream fos=null;
		int count=0;

		try {
			while(zis.getNextEntry()!=null) {
				// Every entry is written to the same decompressedFile, each one replacing the
				// previous, so the last entry is what remains.
				fos=new FileOutputStream(decompressedFile);

				while((count=zis.read(buf, 0, buf.length))!=-1) {
					fos.write(buf, 0, count);
				}

				fos.close();
			}
		}
		finally {
			zis.close();
			if(fos!=null) {
				fos.close();
			}
		}
	}
}
