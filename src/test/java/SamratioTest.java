/*
 * Checks the samratio command-line tool end to end by writing a small FASTA reference and SAM
 * reads into a temporary folder before each test. It then launches the tool in a child JVM and
 * compares the output files and console text with hand-computed values. Two tests call the Util
 * helpers directly instead. The field output holds the console text of the most recent run call
 * only.
 */
import static org.junit.Assert.assertEquals;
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
 * Runs samratio as its users do, in a separate java process, on a tiny FASTA and SAM file.
 */
public class SamratioTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String ref;
  private String sam;
  private String out;
  private String output;

  private static final String HEADER = "Name\tHits Seen\tHits Used\tCoverage Ratio";

  @Before
  public void writeInputs() throws Exception {
    // The two sequence lines of g1 join into one 20-base reference, and the expected output names
    // it g1, so the description after the space is not part of the name; g2 has 15 bases and g3
    // has 10.
    ref = write("ref.fa", ">g1 first gene", "ACGTACGTAC", "GTACGTACGT", ">g2", "TTTTTGGGGGCCCCC", ">g3", "AAAAAAAAAA");
    // r4 has flag 4 and RNAME "*" and is not counted under any gene. r3 differs from g2 at the
    // fourth base. r5 is the final line, so a read on the last line must still be counted.
    sam = write("reads.sam", "@HD\tVN:1.0", "@SQ\tSN:g1\tLN:20",
        samLine("r1", 0, "g1", 1, "10M", "ACGTACGTAC"),
        samLine("r2", 0, "g1", 11, "5M", "GTACG"),
        samLine("r3", 0, "g2", 1, "5M", "TTTAT"),
        samLine("r4", 4, "*", 0, "*", "ACGT"),
        samLine("r6", 0, "g3", 1, "2S3M1D2M", "CCAAAAA"),
        samLine("r5", 0, "g2", 6, "5M", "GGGGG"));
    out = new File(tmp.getRoot(), "out.tsv").getPath();
  }

  private static String samLine(String id, int flag, String rname, int pos, String cigar, String seq) {
    // Builds the eleven tab-separated SAM columns with fixed MAPQ 255, no mate fields and "*" for
    // qualities.
    return id + "\t" + flag + "\t" + rname + "\t" + pos + "\t255\t" + cigar + "\t*\t0\t0\t" + seq + "\t*";
  }

  private String write(String name, String... lines) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    return f.getPath();
  }

  private List<String> read(String path) throws Exception {
    return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
  }

  /** Starts samratio in its own JVM; keeps its standard output in output and returns its exit code. */
  private int run(String... args) throws Exception {
    List<String> cmd = new ArrayList<String>();
    // Uses the java binary of the JVM running the test, so the child runs on the same Java
    // version.
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-cp");
    // The class path is the location samratio was loaded from, so the child runs the same compiled
    // classes as the test.
    cmd.add(new File(samratio.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    cmd.add("samratio");
    cmd.addAll(Arrays.asList(args));
    File log = new File(tmp.getRoot(), "stdout.txt");
    // Standard error is merged into the log file, so the error-message assertions see both streams
    // in output.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    // Closing the child's standard input means any read from it ends at once rather than waiting.
    p.getOutputStream().close();
    int exitCode = p.waitFor();
    output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    return exitCode;
  }

  @Test
  public void exactMatchModeUsesOnlyPerfectReadsUpToTheLastLine() throws Exception {
    assertEquals(0, run("-d", ref, "-i", sam, "-o", out));
    // g1 is 15 of 20 bases (r1 plus r2), which gives 0.75. g2 uses only r5, so 5/15. r6 has a
    // deletion and soft clip and is not exact, so g3 shows 0 used.
    assertEquals(Arrays.asList(HEADER, "g1\t2\t2\t0.75", "g2\t2\t1\t0.3333333333333333", "g3\t1\t0\t0.0"), read(out));

    String single = write("one.sam", "@HD\tVN:1.0", samLine("r1", 0, "g1", 1, "10M", "ACGTACGTAC"));
    assertEquals(0, run("-d", ref, "-i", single, "-o", out));
    // Genes without any read are left out of the output, so only g1 appears, at 10/20.
    assertEquals(Arrays.asList(HEADER, "g1\t1\t1\t0.5"), read(out));
  }

  @Test
  public void thresholdModeUsesReadsWhoseMatchesReachTheThreshold() throws Exception {
    assertEquals(0, run("-t", "3", "-d", ref, "-i", sam, "-o", out));
    // With r3 used, g2 covers 4+5=9 of 15 bases, which gives 0.6, so the mismatched base is not
    // counted as covered. For g3, r6 covers 3 matched bases plus 2 more, which gives 5/10.
    assertEquals(Arrays.asList(HEADER, "g1\t2\t2\t0.75", "g2\t2\t2\t0.6", "g3\t1\t1\t0.5"), read(out));

    String insertion = write("ins.sam", samLine("r7", 0, "g1", 1, "4M2I4M", "ACGTTTACGT"));
    assertEquals(0, run("-t", "8", "-d", ref, "-i", insertion, "-o", out));
    // The 2I bases add no reference coverage, so the 8 matches just reach the threshold and cover
    // 8/20 = 0.4.
    assertEquals(Arrays.asList(HEADER, "g1\t1\t1\t0.4"), read(out));
  }

  @Test
  public void missMatchFileListsEachPositionWithAMismatch() throws Exception {
    String mm = new File(tmp.getRoot(), "mm.tsv").getPath();
    assertEquals(0, run("-t", "3", "-m", mm, "-d", ref, "-i", sam, "-o", out));
    // Positions are 1-based here, while the verbose log reports start_pos=0 for SAM position 1.
    assertEquals(Arrays.asList("Gene\tPosition\tReference Nucleotide\tNumber of A mismatches\tNumber of G mismatches"
        + "\tNumber of C mismatches\tNumber of T mismatches", "g2\t4\tT\t1\t0\t0\t0"), read(mm));
  }

  @Test
  public void verboseModeLogsEachReadAndItsFate() throws Exception {
    assertEquals(0, run("-V", "-d", ref, "-i", sam, "-o", out));
    assertTrue(output, output.contains("Considering read r1 ref_len=20 read_len=10 start_pos=0 CIGAR=10M[M=10]"));
    assertTrue(output, output.contains("\tUsed read: exact match (matches=10)"));
    assertTrue(output, output.contains("\tDiscarded read: not exact match (matches=4); miss-matches=1"));
  }

  @Test
  public void versionFlagPrintsTheVersion() throws Exception {
    assertEquals(0, run("-v"));
    assertEquals("1.3", output.trim());
  }

  @Test
  public void helpFlagPrintsTheUsage() throws Exception {
    assertEquals(0, run("-h"));
    assertTrue(output, output.contains("Usage:  java -jar samratio.jar [-t <int>][-V][-m <missMatchesOutFile>] -d <database.fa> -i <samFile.sam> -o <outputFile>"));
  }

  @Test
  public void coffeeFlagPrintsTheCoffeeBreak() throws Exception {
    assertEquals(0, run("-c"));
    assertTrue(output, output.contains("Yay!  Coffee break!") && output.contains(Util.makeCoffee()) && output.contains("MMmmm..."));
  }

  @Test
  public void badArgumentsAndInputsExitWithOne() throws Exception {
    assertEquals(1, run("-t", "three", "-d", ref, "-i", sam, "-o", out));
    assertTrue(output, output.contains("Invalid value for threashold."));

    // Each entry leaves out one of -d, -i and -o.
    String[][] missing = { { "-i", sam, "-o", out }, { "-d", ref, "-o", out }, { "-d", ref, "-i", sam } };
    for (String[] args : missing) {
      assertEquals(1, run(args));
      assertTrue(output, output.contains("Required parameters:"));
    }

    String unknown = write("unknown.sam", samLine("r1", 0, "gX", 1, "4M", "ACGT"));
    assertEquals(1, run("-d", ref, "-i", unknown, "-o", out));
    assertTrue(output, output.contains("RNAME = 'gX'"));

    String noFasta = new File(tmp.getRoot(), "none.fa").getPath();
    assertEquals(1, run("-d", noFasta, "-i", sam, "-o", out));
    assertTrue(output, output.contains("Error: Unable to load the file '" + noFasta + "'"));
  }

  @Test
  public void cigarParsingKeepsMultiDigitLengthsAndEveryOperation() {
    assertEquals("[S=2, M=13, D=1, I=10, M=2]", Util.getCigarInstructions("2S13M1D10I2M").toString());
  }

  @Test
  public void addMissMatchCountsAGCTAndIgnoresN() {
    int[][] mm = new int[2][4];
    Util.addMissMatch('N', 0, mm);
    Util.addMissMatch('C', 1, mm);
    // Columns follow the order A, G, C, T, so C goes to index 2, and N changes nothing.
    assertEquals("[[0, 0, 0, 0], [0, 0, 1, 0]]", Arrays.deepToString(mm));
  }
}
