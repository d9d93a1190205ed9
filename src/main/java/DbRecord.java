/**
 * Accumulates per-position statistics for one reference sequence: a coverage count per base and
 * four mismatch counters per base, both sized from the sequence at construction. applyCoverage
 * adds one to each position whose buffer flag is true; a null buffer is ignored, and a length
 * mismatch prints an error and exits the process. getMissMatchLine reports a position as 1-based,
 * so index 0 prints as 1.
 */
public class DbRecord {
  
  public String id;
  public String seq;
  public int[] coverage;
  public int hitsSeen;
  public int hitsUsed;
  
  public int[][] missMatches;
  
  public DbRecord(String id, String seq){
    this.id = id;
    this.seq = seq;
    coverage = new int[seq.length()];
    hitsSeen = 0;
    hitsUsed = 0;
    missMatches = new int[seq.length()][4];
    
  }
  
  public void applyCoverage(boolean[] buffer){
    
    if(buffer == null)
      return;
    
    if(buffer.length != coverage.length){
      System.out.println("ERROR: coverage buffer and coverage are not the same lenght.");
      System.exit(1);
    }
    
    for(int i=0; i<buffer.length; i++)
      coverage[i] += (buffer[i] ? 1:0);
    
  }
  
  public void applyMissMatches(int[][] missMatchBuffer){
    
    for(int pos=0; pos < seq.length(); pos++)
      for(int bp=0; bp<4; bp++)
        missMatches[pos][bp] += missMatchBuffer[pos][bp];
    
  }
  
  public String getMissMatchLine(int refPos){
    
    return id + "\t" + (refPos+1) + "\t" + seq.charAt(refPos)
            + "\t" + missMatches[refPos][0]
            + "\t" + missMatches[refPos][1]
            + "\t" + missMatches[refPos][2]
            + "\t" + missMatches[refPos][3];
    
  }
  
}
