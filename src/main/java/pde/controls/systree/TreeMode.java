/*
 * Lists the tree view modes, and toString gives each one its display title, with a fallback text
 * for any constant that has no case.
 */
package pde.controls.systree;

public enum TreeMode {
    NORMAL, 
    PCIE_CAP,
    AER,
    HOT_PLUG,
    MSI_INFO,
    SRIOV,
    VIRT_CHANNEL,
    LANE_MARGIN;
    
    @Override
    public String toString(){
       switch(this){
           case NORMAL:
               return "System Tree";
           case AER:
               return "AER View";
           case PCIE_CAP:
               return "PCIe Capabilities";
           case HOT_PLUG:
               return "HOT Plug View";
           case MSI_INFO:
               return "MSI/MSIx View";
           case SRIOV:
               return "SRIOV Capabilities";
           case VIRT_CHANNEL:
               return "Virtual Channel View";
           case LANE_MARGIN:
               return "Lane Margin";
           // Not reached by the eight constants listed, since each of them has a case.
           default:
               return "Unknown view";         
       }
    }   
}
