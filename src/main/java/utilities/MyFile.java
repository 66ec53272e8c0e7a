package utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility class to compare and copy files.
 */
public class MyFile {
	/**
	 * Compares 2 files if their content is equal.
	 * @param file1 the first file
	 * @param file2 the second file
	 * @return equal
	 */
	public static boolean compareFilesContent(File file1, File file2) throws FileNotFoundException, IOException {
		// A length difference in bytes settles inequality without reading either file.
		if(file1.length()!=file2.length()) {
			return false;
		}

		// Content is compared as characters decoded with the platform default charset.
		FileReader fr1=new FileReader(file1);
		FileReader fr2=null;
		try {
			fr2=new FileReader(file2);
			char[] buf1=new char[1024];
			char[] buf2=new char[1024];
			int readed, read1, read2, count;
			long toRead=file1.length();

			while(toRead>0) {
				if(toRead>=buf1.length) {
					readed=buf1.length;
				} else {
					// The last chunk is shorter, e.g. 2500 units are read as 1024, 1024 and 452.
					readed=(int)toRead;
				}
				// A read may return fewer characters than asked for, and a multi-byte character
				// counts once, so each buffer is filled up to readed or to the end of its file.
				read1=0;
				while(read1<readed && (count=fr1.read(buf1, read1, readed-read1))!=-1) {
					read1+=count;
				}
				read2=0;
				while(read2<readed && (count=fr2.read(buf2, read2, readed-read2))!=-1) {
					read2+=count;
				}
				if(read1!=read2) {
					return false;
				}
				for(int i=0;i<read1;i++) {
					if(buf1[i]!=buf2[i]) {
						fr1.close();
						fr2.close();
						return false;
					}
				}
				toRead-=readed;
			}

			return true;
		}
		finally {
			fr1.close();
			if(fr2!=null) {
				fr2.close();
			}
		}
	}

	/**
	 * copies a file from a source to a destination.
	 * @param src the file source
	 * @param dst the destination
	 */
	public static void copy(File src, File dst) throws FileNotFoundException, IOException {
		FileInputStream in=new FileInputStream(src);
		FileOutputStream out=null;

		try {
			// dst is created or truncated before any byte is copied.
			out=new FileOutputStream(dst);
			byte[] buf=new byte[1024];
			int len;
			while((len=in.read(buf, 0, buf.length))>0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if(out!=null) {
				out.close();
			}
		}
	}
}
