import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.TreeMap;

/**
 * <h1>SAMratio</h1>
 * Computes per-gene coverage ratios from a SAM alignment against a reference database.
 */
public class samratio {
	
	/** Version number */
	private static final String VERSION = "1.3";
	
	/** Path to the database file that was used for the original SAM file generation. */
	private static String dbFilePath = "";
	/** Path to the original SAM file. */
	private static String samFilePath = "";
	/** Path to store the output data at the end of operation. */
	private static String outputFilePath = "";
	/** Path to store the miss-matches file at the end of operation. */
	private static String outputMissMatchPath = "";
	/** Buffer to hold the database contents while processing the SAM file. */
	private static TreeMap<String, DbRecord> refDatabase = new TreeMap<String, DbRecord>();
	/** Value to use as the operating threshold */
	private static int threshold = 0;
	/** Toggle verbose output */
	private static boolean verbose = false;
	
	/**
	 * Program entry point.
	 * @param args Command line arguments
	 */
	public static void main(String[] args) {	
		
		// Parse command line arguments
		int x = 0;
		while (x < args.length) {
			if (args[x].equals("-d")) {
				// Each value flag consumes the following argument through ++x.
				dbFilePath = args[++x];
			}
			else if (args[x].equals("-i")) {
				samFilePath = args[++x];
			}
			else if (args[x].equals("-o")) {
				outputFilePath = args[++x];
			}
			else if (args[x].equals("-m")) {
				outputMissMatchPath = args[++x];
			}
			else if (args[x].equals("-v")) {
				System.out.println(VERSION);
				System.exit(0);
			}
			else if (args[x].equals("-t")) {
				try {
					// A zero or negative value is accepted and selects exact-match mode, because
					// threshold mode needs threshold > 0.
					threshold = Integer.parseInt(args[++x]);
				} catch (NumberFormatException ne) {
					System.out.println("Invalid value for threashold. Please specify an integer >= 0");
					System.exit(1);
				}
			}
			else if (args[x].equals("-h")) {
				Util.printHelp();
				System.exit(0);
			}
			else if (args[x].equals("-V")) {
				verbose = true;
			}
			else if (args[x].equals("-c")) {
				System.out.println("\n    Yay!  Coffee break!\n");
				System.out.println(Util.makeCoffee());
				System.out.println("    MMmmm...\n");
				System.exit(0);
			}
			else {
				// An unknown argument prints help but does not stop parsing.
				System.out.println("Unrecognized argument.");
				Util.printHelp();
			}
			x++;
		}
		
		// verify required arguments
		if (dbFilePath.equals("")) {
			Util.printHelp();
			System.exit(1);
		}
		if (samFilePath.equals("")) {
			Util.printHelp();
			System.exit(1);
		}
		if (outputFilePath.equals("")) {
			Util.printHelp();
			System.exit(1);
		}
		
		// load the original reference database from the FASTA file
		File dbFile = null;
		Scanner scn = null;
		try {
			dbFile = new File(dbFilePath);
			scn = new Scanner(dbFile);
			
			// find the first read identifier in the file
			String line = "";
			String newId = "";
			String newRead = "";
			// A blank line or an empty file before the first header ends in the generic error
			// below.
			line = scn.nextLine().trim();
			while(line.charAt(0) != '>') {
				line = scn.nextLine().trim();
			}
			
			// load the id and read for the first record from this file
			newId = line.substring(1).trim();
			if (newId.contains(" ")) {
				// Only the first space-separated token of the header is kept, and this is the key
				// looked up by RNAME.
				newId = newId.split(" ")[0];
			}
			newRead = "";
			
			// process each line of the file until done
			while(scn.hasNextLine()) {
				line = scn.nextLine().trim();
				if (line.length() > 0) {
					if (line.charAt(0) == '>') {
						
						// found a new header and previous read, so store the previous one
						refDatabase.put(newId, new DbRecord(newId, newRead));
						
						// start processing the new record
						newId = line.substring(1).trim();
						if (newId.contains(" ")) {
							newId = newId.split(" ")[0];
						}
						newRead = "";
					}
					else {
						// line is part of the current read data, so append it
						newRead = newRead + line.trim();
					}
				}
			}
			
			// add the last record from the file
			if (!refDatabase.containsKey(newId)) {
				refDatabase.put(newId, new DbRecord(newId, newRead));
			}
			
			System.out.println("Loaded " + refDatabase.size() + " reference genes.");
		}
		catch (FileNotFoundException noFile) {
			System.out.println("Error: Unable to load the file '" + dbFilePath + "'");
			System.exit(1);
		}
		catch (Exception ex) {
			System.out.println("Error: An error occured while loading the reference database.");
			System.exit(1);
		}
		finally {
			try {
				// scn is still null if the file could not be opened; the resulting exception is
				// swallowed here.
				scn.close();
			} catch (Exception ex) { }
		}
		if (threshold > 0) {
			System.out.println("Using threshold mode:  threshold=" + threshold);
		}
		else {
			System.out.println("Using exact-match mode:  only reads that are complete matches will be used.");
			if(outputMissMatchPath.length() > 0) {
				System.out.println("Using exact-match mode:  miss-matches file is not created in this mode.");
			}
		}
		System.out.println("Processing the SAM file...kick back and have a CIGAR...this may take quite a while...");
		System.out.flush();// make sure the progress message gets displayed
		
		// load the SAM file
		File samFile = new File(samFilePath);
		scn = null;
		try {
			scn = new Scanner(samFile);
			
			// skip all of the prefixed header lines
			String line = scn.nextLine();	
			// Header lines start with '@'; a file holding only headers runs out of lines and is
			// reported as a truncated SAM file.
			while (line.charAt(0) == '@') {
				line = scn.nextLine();
			}
			
			// processing a line of data from the file
			String[] parts = null;
			int flag = 0;
			String rname = "";
			int startPos = 0;
			String cigar = "";
			String read = "";
			ArrayList<CigarInstruction> cigInst;
			DbRecord ref = null;
			boolean[] coverageBuffer = null;
			int[][] missMatchBuffer = null;
			int refPos = 0;
			int readPos = 0;
			int stopAt = 0;
			int numMatches = 0;
			int totalMissMatches = 0;
			do {
				// split the line into its fields
				parts = line.split("\t");
				String readId = parts[0];
				// Fields are taken by SAM column position (0 QNAME, 1 FLAG, 2 RNAME, 3 POS, 5
				// CIGAR, 9 SEQ); a line with fewer than 10 fields falls to the generic error.
				flag = Integer.parseInt(parts[1]);// can throw NumberFormatException
				rname = parts[2].trim();
				cigar = parts[5];
				// SAM POS is 1-based, so it is shifted to a 0-based index into ref.seq; POS 1
				// becomes index 0.
				startPos = Integer.parseInt(parts[3]) - 1;// can throw NumberFormatException
				read = parts[9].trim();
				
				// only process reads that have a match
				if (((flag & 4) != 4) && !rname.equals("*") && !cigar.equals("*")) {					
					// find the matching db reference entry
					ref = refDatabase.get(rname);
					if (ref == null) {
						System.out.println("Error: unable to find RNAME in the reference database.  This should not happen.  Are you specifying the same reference database that was used for alignment?");
						System.out.println("RNAME = '" + rname + "'");
						System.exit(1);
					}
					
					// parse the cigar instructions
					cigInst  = Util.getCigarInstructions(cigar);
					// hitsSeen counts every mapped read for this gene, while hitsUsed counts only
					// the reads accepted below.
					ref.hitsSeen++;
					if (verbose) {
						System.out.println("Considering read " + readId + " ref_len=" + ref.seq.length() + " read_len=" + read.length() + " start_pos=" + startPos + " CIGAR=" + cigar + cigInst.toString());
						System.out.flush();
					}
					
					// start building a coverage map for the current read alignment
					// store a boolean array with the length of the reference to contain which positions this read covers
					// in this mode we flag exact matches as true and anything else as false
					refPos = startPos;
					readPos = 0;
					coverageBuffer = new boolean[ref.seq.length()];
					missMatchBuffer = new int[ref.seq.length()][4];
					// x is reused as a loop index; argument parsing has already finished with it.
					for(x=0; x < coverageBuffer.length; x++) {
						coverageBuffer[x] = false;
					}
					totalMissMatches = 0;
					
					// for each instruction in the cigar string
					for(x=0; x < cigInst.size(); x++) {
						
						// exact or fuzzy match
						if(cigInst.get(x).instruction == 'M' || cigInst.get(x).instruction == '=') {
							stopAt = refPos + cigInst.get(x).value;
							while (refPos < stopAt) {
								// Either bound stops the current M or = run early, leaving the
								// remaining bases of that instruction unchecked.
								if (refPos >= ref.seq.length()) {
									if(verbose) {
										System.out.println("\tWARNING: going past the end of the reference (refPos=" + refPos + ")");
										System.out.flush();
									}
									break;// prevent running past the end of the reference
								}
								if (readPos >= read.length()) {
									// prevent running past the end of the read
									if(verbose) {
										System.out.println("\tWARNING: going past the end of the read (readPos=" + readPos + ")");
										System.out.flush();
									}
									break;
								}
								if (read.charAt(readPos) == ref.seq.charAt(refPos)) {
									coverageBuffer[refPos] = true;// exact match
								} else {
									// Mismatches are recorded per reference position and base, but
									// they are applied to the gene only in threshold mode.
									Util.addMissMatch(read.charAt(readPos), refPos, missMatchBuffer);// miss-match
									totalMissMatches++;
								}
								refPos++;
								readPos++;
							}
						}
						// deletion or skip - move along the reference and ignore the read
						else if(cigInst.get(x).instruction == 'D') {
							// D and N advance the reference only, so those positions stay
							// uncovered.
							refPos += cigInst.get(x).value;
						}
						else if(cigInst.get(x).instruction == 'N') {
							refPos += cigInst.get(x).value;
						}
						// soft-clip - move along the read only
						else if(cigInst.get(x).instruction == 'S') {
							// Soft-clipped bases are still present in SEQ, so only the read
							// position moves.
							readPos += cigInst.get(x).value;
						}
						// insertion - move along the read only
						else if(cigInst.get(x).instruction == 'I') {
							readPos += cigInst.get(x).value;
						}
						else if(cigInst.get(x).instruction == 'H') {
							// ignore
						}
						// padding - move along neither
						else if(cigInst.get(x).instruction == 'P') {
							// ignore
						}
						// mismatch - move along read and reference
						else if(cigInst.get(x).instruction == 'X') {
							readPos += cigInst.get(x).value;
							refPos += cigInst.get(x).value;
						}
					}// end of cigar instruction processing
					
					// check to decide if this read counts
					// exact match mode
					if(threshold <= 0) {
						// count the number of matches
						numMatches = 0;
						for(x=0; x < coverageBuffer.length; x++) {
							if (coverageBuffer[x]) {
								numMatches++;
							}
						}
						// if the read is a perfect match
						if(numMatches == read.length()) {
							ref.applyCoverage(coverageBuffer);
							ref.hitsUsed++;
							if(verbose) {
								System.out.println("\tUsed read: exact match (matches=" + numMatches + ")");
								System.out.flush();
							}
						}
						else {
							// read is not a perfect match - discard it
							if(verbose) {
								System.out.println("\tDiscarded read: not exact match (matches=" + numMatches + "); miss-matches=" + totalMissMatches);
								System.out.flush();
							}
						}
					}
					// threshold mode
					else {
						// count the number of matches
						numMatches = 0;
						for(x=0; x < coverageBuffer.length; x++) {
							if(coverageBuffer[x]) {
								numMatches++;
							}
						}
						// if the number of matches is over the threshold
						if(numMatches >= threshold) {
							ref.applyCoverage(coverageBuffer);
							ref.applyMissMatches(missMatchBuffer);
							ref.hitsUsed++;
							if(verbose) {
								System.out.println("\tUsed read: matches >= threshold (" + numMatches + ">=" + threshold + ");  miss-matches=" + totalMissMatches);
								System.out.flush();
							}
						}
						else {
							// read is not above the threshold - discard it
							if(verbose) {
								System.out.println("\tDiscarded read: matches < threshold (" + numMatches + "<" + threshold + "); miss-matches=" + totalMissMatches);
								System.out.flush();
							}
						}
					}
				}// end of processing a line with a match
				
				// read the next line of the document
				line = scn.hasNextLine() ? scn.nextLine() : "";
			} while(scn.hasNextLine() || line.length() > 0);
		} catch (NumberFormatException nocast) {
			System.out.println("Error: Cast from String to int failed. (flag or startPos)");
			System.exit(1);
		} catch (NoSuchElementException noLine) {
			System.out.println("Error: Unexpectedly reached the end of the SAM file. Is the SAM file courupted?");
			System.exit(1);
		} catch (FileNotFoundException noFile) {
			System.out.println("Error: Unable to load the file '" + samFilePath + "'");
			System.exit(1);
		} catch (Exception ex) {
			System.out.println("Error: An error occured while processing the sam file.");
			ex.printStackTrace();
			System.exit(1);
		} finally {
			try {
				scn.close();
			} catch (Exception ex) { }
		}// end of load sam file
		
		// write the output file
		System.out.println("Writing output file...");
		try {
			File outputFile = new File(outputFilePath);
			BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
			writer.write("Name\tHits Seen\tHits Used\tCoverage Ratio\n");// file header line
			int bpCovered;
			double ratio;
			// TreeMap iteration writes genes in sorted id order.
			for(DbRecord r : refDatabase.values()) {
				// Genes with no mapped reads are left out of the output.
				if (r.hitsSeen > 0) {
					String out = "";
					out += r.id + "\t";
					out += r.hitsSeen + "\t";
					out += r.hitsUsed + "\t";
					bpCovered = 0;
					for(x=0; x < r.coverage.length; x++) {
						if (r.coverage[x] > 0) {
							bpCovered++;
						}
					}
					// Covered positions divided by reference length; 150 covered of 200 gives
					// 0.75, and an empty sequence gives NaN.
					ratio = (double)bpCovered / (double)r.coverage.length;
					out += ratio + "\n";
					writer.write(out);
				}
			}
			writer.close();
		}
		catch(IOException ioex) {
			System.out.println("ERROR: Unable to create the output file '" + outputFilePath + "'");
			System.exit(1);
		}
		catch(Exception ex) {
			System.out.println("ERROR: An unexpected error occured while creating the output file.");
			System.exit(1);
		}
		
		// write the miss-match file
		if((outputMissMatchPath.length() > 0) && (threshold > 0)) {
			System.out.println("Writing miss-matches file...");
			try {
				File outputFile = new File(outputMissMatchPath);
				BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
				writer.write("Gene\tPosition\tReference Nucleotide\tNumber of A mismatches\tNumber of G mismatches\tNumber of C mismatches\tNumber of T mismatches\n");// file header line
				for(DbRecord r : refDatabase.values()) {
					int y;
					for(x=0; x < r.seq.length(); x++) {
						for(y=0; y < 4; y++) {
							// One line is written per position that has any mismatch count; the
							// break stops the same position from being written again for another
							// base.
							if(r.missMatches[x][y] > 0) {
								// if any impacts exist, write this line
								writer.write(r.getMissMatchLine(x) + "\n");
								break;
							}
						}
					}
				}
				writer.close();
			}
			catch(IOException ioex) {
				System.out.println("ERROR: Unable to create the miss-matches file '" + outputMissMatchPath + "'");
				System.exit(1);
			}
			catch(Exception ex) {
				System.out.println("ERROR: An unexpected error occured while creating the miss-matches file.");
				// Unlike the other failures, this one does not exit, so the final message still
				// prints.
				System.out.println(ex);// print this out for debugging
			}
		}
		System.out.println("Rejoice!  We're done.");
	}
}
