/*
 * Collects viewer settings through string-keyed callback messages and builds a read-only ViewPanel
 * when the createViewPanel message arrives. The setter messages store the cells, dimension,
 * molecules, cell size, columns and visible rows in fields. setMols and setM also take the
 * dimension from the first molecule. setM marks the molecules as loaded, which skips the grid
 * sizing and hands them to the panel directly.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.Properties;

/**
 * A CallbackIface implementation to display molecules using the Marvin View API.
 */
public class MolsView implements CallbackIface {
  private static int defaultSize = 512;
  private Molecule[] mols=null;
  private int size=200;
  private int cols=2;
  private int visibleRows=2;
  private int dim=2;
  private boolean loaded=false;
  private int cells=0;

 private ViewPanel createViewPanel(){
   ViewPanel view=null;
   int rows = 1;
   String bg = dim==3 ? "#000000" : "#ffffff";
   String layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
   String param = ":M:"+size+":"+size+":L:10";
   view = new ViewPanel(null, dim, null);
   Properties p = new Properties();
   // When the molecules are not loaded, the grid is sized from cells, or from the molecule count
   // if cells is 0. For example, 5 cells and 2 columns keep cols at 2 and give rows (5+1)/2 = 3.
   // When the molecules are loaded, rows stays 1.
   if (!loaded){
     if (cells == 0){
       if (mols == null || mols.length == 0)
	 return null;
       cells = mols.length;
     }
     cols=Math.min(cells,cols);
     rows = cols == 0 ? 0 : (cells+cols-1)/cols;
   }
   if (rows == 0)
     return null;
   // At most twice visibleRows rows are requested: 3 rows with visibleRows 2 stays 3, while 7 rows
   // becomes 4.
   p.put("rows",String.valueOf(Math.min(2*visibleRows,rows)));
   p.put("cols",String.valueOf(cols));
   p.put("visiblecols",String.valueOf(cols));
   if (rows>visibleRows)
     p.put("visiblerows",String.valueOf(visibleRows));
   p.put("layout",layout);
   p.put("param",param);
   p.put("autoTabScale","true");
   p.put("editable","0");
   p.put("importEnabled","false");

   p.put("molbg",bg);
   p.put("rendering", dim == 3 ? "ballstick" : "wireframe");
   p.put("viewHelp", "beldetia/marvin/help/view-index.html");
   p.put("viewQuickHelp", "beldetia/marvin/help/view.html");


   view.setProperties(p);
   view.setBorderWidth(1);
   view.setMolbg(dim == 3 ? Color.black : Color.white);
   view.setDetachable(false);
   if (loaded)
     view.molLoaded(mols,0L);
  return view;
}


public Object callback(String message,Object arg){
  if (message.equals("setCells"))
    cells = ((Integer)arg).intValue();
  else if (message.equals("setDim"))
    dim = ((Integer)arg).intValue();
  else if (message.equals("setMols")){
    mols =(Molecule[])arg;
    if (mols.length != 0)
      dim = mols[0].getDim();
  }
  else if (message.equals("setM")){
    loaded = true;
    mols =(Molecule[])arg;
    if (mols.length != 0)
    	 dim = mols[0].getDim();

  }
  else if (message.equals("setSize"))
    size = ((Integer)arg).intValue();
  else if (message.equals("setCols"))
    cols = ((Integer)arg).intValue();
  else if (message.equals("setVisibleRows"))
    visibleRows = ((Integer)arg).intValue();
  else if (message.equals("createViewPanel"))
     return createViewPanel();
  // Every setter and any unknown message return null; only createViewPanel returns a value, and
  // that value may itself be null.
  return null;
}

}
