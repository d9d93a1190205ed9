/**
 * Holds one CIGAR operation character and its length, printed as "op=length".
 */
public class CigarInstruction {
  
  public char instruction;
  public int value;
  
  public String toString(){
    return instruction + "=" + value;
  }
  
}
