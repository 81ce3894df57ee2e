/*
 * Builds per-category register lists from an HTML register manual exported to a folder tree.
 * parseFileInfo empties or creates one output folder per category in regTypes, then hands every
 * link on the index page files.htm to parseRegFile. For each page, getRegType picks the category
 * from the breadcrumb trail, addDocMapEntry appends one RegFiles.txt line per four-byte address,
 * and parseRegFile appends each address with the page's bit-field rows to RegNames.txt.
 */
package pde.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseRrm {

    /**
     * Pairs a page's breadcrumb heading with the short name used as its output folder.
     */
    private static String[][] regTypes = 
        {
            {"Clock, Configuration, and Reset Registers","CCR"},
            {"Type 1 Port Register Configuration and Maps","Type1"},
            {"Type 0 Global Endpoint Port-Specific Registers","Type0"},
            {"Global Endpoint Station-Specific Configuration Registers","GEP_Stn"},
            {"Global Endpoint Chip-Specific Registers","GEP_Chip"},
            {"Message-Passing Technology Registers","MPT"},
            {"Non-Transparent Bridging Registers","NT"},
            {"Generic Direct Memory Access Registers","GDMA"},
            {"Ethernet Registers","Ethernet"}
        };
    
    /**
     * Output category folders are created directly under this root, while pages are read from
     * wwhdata below it.
     */
    private static File rootDir = new File("C:/Users/jdoe/Box Sync/workspace/project_docs/atlas/RRM/Atlas_RRM_21090611/Atlas RRM/");
    private static File inputDir = new File(rootDir, "wwhdata/");
    private static File inputFile = new File(inputDir, "files.htm");
    
    /**
     * Takes the text of the first child of the first WebWorks_Breadcrumbs element and matches it
     * case-insensitively against the first column of regTypes; yields "NA" when there are no
     * breadcrumbs, no heading matches, or reading fails.
     */
    private static String getRegType(String href){
        String typeName = "NA";
        try {
            File regFile = new File(inputDir, href);

            Document regDoc = Jsoup.parse(regFile, "UTF-8");
            Elements crumbs = regDoc.getElementsByClass("WebWorks_Breadcrumbs");
            if(crumbs.size() > 0){
                Elements crumbLinks = crumbs.get(0).children();
                if(crumbLinks.size() > 0){
                    Element rootCrumb = crumbLinks.first();
                    String desc = rootCrumb.text();
                    for(int i = 0; i < regTypes.length; i++){
                        if(desc.equalsIgnoreCase(regTypes[i][0])){
                            typeName = regTypes[i][1];
                            break;
                        }
                    }       
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return typeName;
    }
    
    /**
     * The returned list is empty when the link is not a register page, the page has no Invisible
     * table, or its range cannot be parsed.
     */
    private static ArrayList<Long> addDocMapEntry(String regFileHref, String linkText, BufferedWriter docMapWriter){
        
        ArrayList<Long> addresses = new ArrayList<>();

        try {
            // Only links whose text ends in "Register" and whose href does not lead into ../aladin
            // or ../shared count as register pages.
            if(linkText.endsWith("Register") && !regFileHref.startsWith("../aladin") && !regFileHref.startsWith("../shared")){
            if(regFileHref.startsWith("../aladin")){
                    docMapWriter.write(regFileHref + ", " + linkText + "\n");
                }
                
                File regFile = new File(inputDir, regFileHref);

                Document regDoc = Jsoup.parse(regFile, "UTF-8");

                Elements tables = regDoc.select("table.Invisible");
                if(tables.size() > 0){
                    Element table = tables.first();

                    Elements cells = table.select(" tr > td");

                    Element firstCell = cells.first();
                    String offset = "";
                    // The range comes from the cell after the first cell only when that cell reads
                    // "Address:" or "Offset:"; otherwise offset stays empty and the decode below
                    // fails and is reported.
                    if(firstCell.text().equals("Address:") || firstCell.text().equals("Offset:")){
                        offset = cells.next().first().text();
                    }

                    // Underscores are removed so grouped hex decodes; the first word is the start
                    // and the last word the end, so "0x1_0000 - 0x1_000C" gives start 0x10000 and
                    // end 0x1000C.
                    String[] offsetWords = offset.replace("_","").split(" ");
                    try{
                        long startOffset = Long.decode(offsetWords[0]);
                        long endOffset = startOffset;
                        if(offsetWords.length > 1){
                            endOffset = Long.decode(offsetWords[offsetWords.length - 1]);
                        }

                        // Stepping by four turns that example into 0x10000, 0x10004, 0x10008 and
                        // 0x1000C; a single-word offset yields one address, and an end below the
                        // start yields none.
                        for(long addr = startOffset; addr <= endOffset; addr+= 4){
                            addresses.add(addr);
                            docMapWriter.write("0x"+Long.toHexString(addr) + ", " + regFile.getName() + ", " + linkText +"\n");
                            docMapWriter.flush();
                        }

                    } catch(NumberFormatException nfe){
                        System.out.println("Error parsing : " + linkText);
                        nfe.printStackTrace();
                    }
                } 
            }
        } catch (IOException e){
        e.printStackTrace();
        }
        
        return addresses;
    }
    
    /**
     * The category folders made by parseFileInfo must already exist, since both writers open files
     * inside them.
     */
    private static void parseRegFile(String regFileHref, String linkText){

        File regFile = new File(inputDir, regFileHref);

        String regType = getRegType(regFileHref);
        if(regType.equals("NA")){
            System.out.println("Invalid File Type??? " + regFileHref);
            return;
        }
        File regTypeDir = new File(rootDir, regType);
        File regNamesFile = new File(regTypeDir,"RegNames.txt");
        File docMapFile = new File(regTypeDir,"RegFiles.txt");

        try(BufferedWriter regNameWriter = new BufferedWriter(new FileWriter(regNamesFile, true));
                BufferedWriter docMapWriter = new BufferedWriter(new FileWriter(docMapFile, true))){

            ArrayList<Long> addresses = addDocMapEntry(regFileHref, linkText, docMapWriter);
            
            ArrayList<String> bitfieldData = new ArrayList<>();

            // Collect the bit field rows of the register page
            Document doc = Jsoup.parse(regFile, "UTF-8");

            // Only tables inside blockquote elements whose first row's first cell reads "Bit" or
            // "Bits" are used; each other row of such a table contributes its first two cells as a
            // "bits=name" line.
            Elements blockquotes = doc.getElementsByTag("blockquote");
            for(Element bq : blockquotes){
                Elements tables = bq.getElementsByTag("table");
                for(Element table : tables){
                    Elements rows = table.getElementsByTag("tr");
                    Element headRow = rows.first();
                    Elements siblingRows = headRow.siblingElements();
                    
                    Element headCell = headRow.getElementsByTag("td").first();
                    String headerText = headCell == null ? "" : headCell.text();
                    if(headerText.contentEquals("Bit") || headerText.contentEquals("Bits")){

                        for(Element bfRow : siblingRows){
                            Elements data = bfRow.children();
                            String bits = data.get(0).text();
                            String name = data.get(1).text();
                            bitfieldData.add(bits + "=" + name +"\n");
                        }                        
                    }
                }
            }     
            
            // Each address gets its own header followed by the same bit-field lines, so a
            // four-address range writes four blocks differing only in the hex address.
            for(Long addr : addresses){
                regNameWriter.write(String.format("\nRegister> %X=%s\n", addr, linkText));
                for(String bf : bitfieldData){
                    regNameWriter.write(bf);
                }
            regNameWriter.flush();
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Folders are cleared or created before the index is read because the writers only append, so
     * a rerun would otherwise duplicate every entry.
     */
    public static void parseFileInfo(){
        
        //Create empty or clear directories for storing tag info.
        for(int i = 0; i < regTypes.length; i++){
            File regTypeDir = new File(rootDir, regTypes[i][1]);
            if(regTypeDir.exists()){
                for(File file : regTypeDir.listFiles())
                    file.delete();
            } else {
                regTypeDir.mkdir();
            }
        }
        
        try {
            Document doc = Jsoup.parse(inputFile, "UTF-8");
            Elements links = doc.getElementsByTag("a");
            for (Element link : links) {
                String linkHref = link.attr("href");
                String linkText = link.text();
      
                parseRegFile(linkHref, linkText);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
       parseFileInfo();
    }
}
