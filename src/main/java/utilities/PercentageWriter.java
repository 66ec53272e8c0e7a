package utilities;

import java.io.PrintStream;

/**
 * Small class to write to the output for example "33 %" or "66 %"
 */
public class PercentageWriter {
	/** the minimum value */
	private long from;
	/** maximum value */
	private long to;
	/** the value of the last percent that was written */
	private long lastWritenPrecentage;
	/** defines the text output */
	PrintStream out;
	/** defines the error output */
	PrintStream err;

	/**
	 * Sets the from, to, out and err.
	 * @param from the minimum value
	 * @param to the maximum value
	 * @param out the text output
	 * @param err the error output
	 */
	public PercentageWriter(long from, long to, PrintStream out, PrintStream err) {
		this.from=from;
		this.to=to;
		this.out=out;
		this.err=err;
		lastWritenPrecentage=-1;
	}

	/**
	 * Computes the current percentage and writes it to the output.
	 * @param value the current value
	 */
	public void write(long value) {
		int percent;
		if((to-from)==0) {
			percent=100;
		}
		else {
			// E.g. from=0, to=2048, value=1024 gives 50.
			percent=(int)(value*100/(to-from));
		}
		// Output only changes when the whole percentage changes.
		if(lastWritenPrecentage != percent) {
			// Deleting of the old characters
			if(lastWritenPrecentage<10 && lastWritenPrecentage!=-1) {
				out.print("\b\b\b");
			}
			else if(lastWritenPrecentage>=10) {
				out.print("\b\b\b\b");
			}
			// remember the last percent
			lastWritenPrecentage=percent;
			// Output of the new percent
			out.print(percent+" %");
		}
	}
}
