/*
 * Parses CIGAR strings into instruction lists, tallies mismatched bases into a table with four
 * columns per reference position, and builds the command-line help text and an ASCII drawing. The
 * methods share no state. addMissMatch writes columns 0 to 3, the same layout as the tables
 * DbRecord accumulates with applyMissMatches.
 */
import java.util.ArrayList;

public class Util {
  
  
  // Splits a CIGAR string into (length, operation) pairs, e.g. "10M2I" -> M=10, I=2.
  protected static ArrayList<CigarInstruction> getCigarInstructions(String cig){
    
    ArrayList<CigarInstruction> list = new ArrayList<CigarInstruction>();
    // One instruction is built at a time: digits accumulate into its value until a non-digit
    // character closes it.
    CigarInstruction inst = new CigarInstruction();
    for(int i=0; i<cig.length(); i++){
      
      // This is decimal accumulation. For "15S", '1' gives 1, then '5' gives 1*10+5 = 15, and 'S'
      // closes the instruction.
      if(Character.isDigit(cig.charAt(i))){
        inst.value *= 10;
        inst.value += Integer.parseInt(String.valueOf(cig.charAt(i)));
      }
      else{
        
        // Any non-digit character counts as an operation, so a letter with no digits before it is
        // stored with value 0. An empty string yields an empty list.
        inst.instruction = cig.charAt(i);
        list.add(inst);
        // A new object is needed here because the previous one is now held in the list and must
        // not be changed.
        inst = new CigarInstruction();
        
        
      }
      
    }
    
    
    // Digits after the last operation letter are never added, because an instruction is only
    // appended when a non-digit closes it.
    return list;
  }
  
  
  // Column order in mmArr is A, G, C, T.
  public static void addMissMatch(char bp, int refPos, int[][] mmArr){
    
    // Only uppercase A, G, C and T are counted; any other character, such as N or a lowercase
    // base, leaves the table unchanged. refPos must be a valid row index of mmArr.
    switch(bp){
      case 'A': mmArr[refPos][0]++; break;
      case 'G': mmArr[refPos][1]++; break;
      case 'C': mmArr[refPos][2]++; break;
      case 'T': mmArr[refPos][3]++; break;
    }
    
  }
  
  /**
   * Builds the usage text line by line and prints it to standard output in a single call.
   */
  protected static void printHelp(){
    
    String text = "A program that calculates the coverage ratio, on a per-gene basis, of the reads in a SAM file.\n";
    text += "\n";
    text += "Usage:  java -jar samratio.jar [-t <int>][-V][-m <missMatchesOutFile>] -d <database.fa> -i <samFile.sam> -o <outputFile>\n";
    text += "\n";
    text += "Required parameters:\n";
    text += "    -d   Path to the reference database. This must be a fasta file. It must also be the same\n";
    text += "             reference database that was used to create the input SAM file.\n";
    text += "    -i   Path to the input SAM file.\n";
    text += "    -o   Path to the ratio output file. This is a tab delimited file that contains the\n";
    text += "             read counts and coverage ratios for the reference genes.  Note that any\n";
    text += "             reference genes that were not seen in the SAM file will not show up in this file.\n";
    text += "\n";
    text += "Optional parameters:\n";
    text += "    -t   Threshold. This is the minimum number of matches that are required for a read to be\n";
    text += "             included in the coverage ratio for a gene. There are two modes of operation,\n";
    text += "             threshold and exact-match mode. If -t <int> is specified with an integer larger\n";
    text += "             than 0, then the program will operate in threshold mode. If -t is not specified\n";
    text += "             then the program will use exact-match mode. In exact-match mode, only reads where\n";
    text += "             the entire read matches the reference (with no miss-matches) will be included\n";
    text += "             in the coverage ratio. THIS OPTION HAS A PROFOUND EFFECT ON THE RESULTS.\n";
    text += "    -m   Path to the miss-matches output file. If specified, the program will create a\n";
    text += "             tab delimited file that contains all of the miss-matches within the\n";
    text += "             match/miss-match regions in accordance with the Extended CIGAR string.\n";
    text += "    -V   Verbose mode.  The Program will print LOTS of information to STDOUT. Its best to\n";
    text += "             redirect this to a file so it can be viewed in a sensible manner. The verbose\n";
    text += "             information serves well as a log file.\n";
    text += "    -v   Print the program version, then exit.\n";
    text += "    -h   Print this awesome help message, then exit.\n";
    text += "    -c   Coffee Break.  Brew some extra strength coffee, then exit.\n";
    
    System.out.println(text);
    
  }
  
  /**
   * Returns, without printing anything, a multi-line ASCII drawing of a steaming cup, with each
   * line ending in a newline.
   */
  public static String makeCoffee(){
    
    String text = "";
    
    text += "      :     ;                   \n";
    text += "      ;     :                  \n";
    text += "       :  :  :                    \n";
    text += "        ; : :                    \n";
    text += "        : :;                     \n";
    text += "   ____:___:____                 \n";
    text += "  |             |___              \n";
    text += "  |             |   \\           \n";
    text += "  |             |   |       \n";
    text += "  |             |   |         \n";
    text += "  |             |   |        \n";
    text += "  |             |   |         \n";
    text += "  |             |   /        \n";
    text += "  |             |__/          \n";
    text += "  \\____________/            \n";
    return text;
  }
  
}
