/*
 * Runs an interactive editor in which the user places numbered nodes on up to ten overlapping
 * subgrids drawn over a background map, links them through per-subgrid adjacency tables, measures
 * a scale line and writes everything to a text file. Processing callbacks feed a SignalDispatcher,
 * which forwards tic, render, mouse and key events, in subscription order, to the receivers of
 * whichever stage a StageController has switched on. ModeMenus turn hot keys and clicks into
 * Remote commands that start and stop OnOffable targets. Status results are Handshake objects that
 * register globally on creation and must be read within the same frame, which draw checks. Subject
 * and Subscriber carry notifications, such as a finished edit field reaching the scale object and
 * a moved grid node reaching the subgrid holder.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;

/**
 * The nested classes are inner classes of the sketch, so they reach its globals (error, gnk,
 * gStage, gSignalDispatcher, mome, fonts) and the Processing drawing calls and mouse fields
 * directly.
 */
public class GridTopolMaker53 extends PApplet
{


/**
 * Holds two stages: stage 0 carries the editing receivers, stage 1 only the edit field for the
 * scale length.
 */
StageController gStage;



/**
 * Must exist before the first Handshake is built, because every Handshake constructor registers
 * itself here.
 */
HandshakeRegistry globalHandshakeRegistry;





/**
 * Receivers are called in the order they were subscribed, so for rendering the first subscribed is
 * drawn at the bottom.
 */
SignalDispatcher gSignalDispatcher;

/**
 * Multiplies coordinates in the screen transforms of Visible; 1.0 leaves them unchanged.
 */
float gVisualScale = 1.0f; 

/* Globals on Components */

ModeMenu mome;

/**
 * The large font is the default; MassStab switches to smallfont for its label and switches back
 * afterwards.
 */
PFont font;
PFont smallfont;

/**
 * Created early in setup, before any object that might report a problem.
 */
Error error; 
/**
 * Assigned in installStage0; installStage1 subscribes the edit field to it, so installStage0 has
 * to run first.
 */
MassStab massStab; 



/* CONSTANTS */
int textHeight = 18; 
/**
 * Half of textHeight; used to move a text baseline down so a label sits roughly centred on a
 * circle or row.
 */
int halfTextHeight = 9; 



/*Globale Platzhalter im Code: */
PVector globalShift; /* Verschiebung des Grids in Pixeln */




/*
  Der Nummernkasten liefert fortlaufende, eindeutige IDs.
 */

Nummernkasten gnk; 


/**
 * Builds the global services first, then the two stages, then leaves stage 0 active.
 */
public void setup()
{
  // Frame-based timings depend on this rate: a popout of 60 frames lasts about 2.4 seconds at 25
  // frames per second.
  frameRate(25);
  // Must precede any SignalReceiver or Visible, whose constructors draw their ids from it.
  gnk = new Nummernkasten();


  // Fonts are loaded as .vlw files from the sketch's data folder.
  font = loadFont("Chalkboard-48.vlw");
  smallfont = loadFont("Dialog-24.vlw");
  textFont(font);
  textSize(textHeight); 

  error = new Error(); 



  // The menu layout wraps against width, so the window size decides how many menu cells fit in a
  // row.
  size(1200,800); 
  // Alpha ranges over 0..100 for fill, stroke and tint calls here. The light table and the error
  // fade count up to 255 and scale their alpha to this range when they draw.
  colorMode(RGB, 255, 255,255, 100);


  // Dispatcher and registry have to exist before the stages are built and before any Handshake is
  // created.
  gSignalDispatcher = new SignalDispatcher(); 
  globalHandshakeRegistry = new HandshakeRegistry(); 


  

  // Read by every Visible when it computes its effective shift; zero leaves drawing unshifted.
  globalShift = new PVector(0,0); 

  // Both stages feed the same dispatcher; only one is subscribed at a time.
  gStage = new StageController(2, gSignalDispatcher);

  // installStage0 creates massStab, which installStage1 needs; it also ends with stage 0 active,
  // and installStage1 then switches to stage 1.
  installStage0()    ;
  installStage1()    ;

  
  // installStage1 left stage 1 active; this unsubscribes the edit field and subscribes the stage 0
  // receivers again in the order they were put on stage.
  gStage.setStageActive(0).ensure();
   // With RADIUS, ellipse(x,y,r,r) draws a circle of radius r, matching the r squared test in
   // Circle.isInside.
   ellipseMode(RADIUS);
}



/**
 * Each frame first advances state, then clears and redraws, then checks that every Handshake of
 * the frame was read, and draws errors last so they lie on top.
 */
public void draw()
{
  // Tic runs before render, so a grabbed node is drawn at the current mouse position.
  gSignalDispatcher.dispatchTic(); 
  
  drawBackground();

  gSignalDispatcher.dispatchRender();

  
  // The registry is not cleared here, so an unread Handshake is reported again on every following
  // frame until the error store is full.
  globalHandshakeRegistry.assertEmptyness();
  error.render();
}



/**
 * Press and release are dispatched separately; GridBox grabs on press and releases on release.
 */
public void mousePressed()
{
  gSignalDispatcher.dispatchMouseDown(); 

}

public void mouseReleased()
{

  gSignalDispatcher.dispatchMouseUp(); 

}

/**
 * Keys reach the receivers on release, using Processing's key for the last key.
 */
public void keyReleased()
{
  gSignalDispatcher.dispatchKey(key); 

}


public void drawBackground()
{
  background(0);
  fill(200, 200, 200,100);
  text("Streetbuilder Grid Topology Version 0.1 (c) 2014 Max Mustermann, http://www.sample-studio.example ", 10, height-30);
}




/**
 * Stage 1 holds just one receiver: the edit field where the user types the length of the measured
 * scale line.
 */
public void installStage1()
{
  // Switching to stage 1 first closes the current stage; onStage below needs a current stage to
  // attach to.
  gStage.setStageActive(1).ensure(); 

  EditFieldAgent efa1 = new EditFieldAgent("Laenge des MassStabes in cm:");
  // When the user finishes the field, the agent delivers "MassStabLaenge" to massStab, which must
  // already exist here.
  efa1.subscribe("MassStabLaenge", massStab); 
  
  // The edit field takes tic, render and key events, but no mouse events.
  SignalReceiver esr1 = efa1.makeSignalReceiver(); 
  esr1.receiveTic();
  esr1.receiveRender();
  esr1.receiveKey();

  
  // Stage 1 is active, so this subscribes the receiver to the dispatcher at once.
  gStage.onStage(esr1).ensure();
  
}

/**
 * Wires the editing stage: the subgrid holder, the main mode menu with its commands, the light
 * table, the scale object and the subgrid select menu, then preselects subgrid 0 and node mode.
 */
public void installStage0(){

  /* Erzeuge und Verschalte die SubGrids: */
  
  SubGridHolder subgrids = new SubGridHolder(100,100,800,600);
  
  
  // The holder gets tic, render and both mouse events but no keys; its _key answers false and
  // would be reported if it were dispatched.
  SubGridHolderSignalReceiver sgsr0 = subgrids.makeSignalReceiver();
  sgsr0.receiveTic();
  sgsr0.receiveRender();
  sgsr0.receiveMouseDown();
  sgsr0.receiveMouseUp();
  
  /* Erzeuge das ModeMenu: */
  mome = new ModeMenu("mome");
  // The main menu reacts to render, mouse release and keys; its timer for popouts is driven by
  // render.
  ModeMenuSignalReceiver msr0 = mome.makeSignalReceiver();
  msr0.receiveRender();
  msr0.receiveMouseUp();
  msr0.receiveKey();
  
  /* Erzeuge Eintrag zum Setzen von Nodes: */
  mome.add('n',"setNode");
  // This switch starts and stops node placement on the holder; it stays disabled until a subgrid
  // is chosen, because _gridWechselTo enables it, and the holder keeps it through setAutoDisable.
  OnOffRemoteSwitch oors = new OnOffRemoteSwitch("cmdSetNode",subgrids);
  subgrids.setAutoDisable(oors);
  oors.disable();
  // add(Remote) attaches the command to the most recently added item, here the 'n' item.
  mome.add(oors);
  
  /* Erzeuge Menu-Eintrag zum Abspeichern:*/
  mome.add('s',"save");

  // Created before Save and before installStage1, both of which use it.
  massStab = new MassStab(); 
  
  Save save = new Save(subgrids, massStab); 

  // On activation the Message sends "save" to Save.msg, which writes the file; deactivation always
  // succeeds.
  Message msg = new Message("cmd save", save, "save");
  mome.add(msg);
  
  // popout(60) gives the last added item a lifetime, so the save mode ends by itself after 60
  // rendered frames.
  mome.popout(60);
  
  
  
  /* Erzeuge und Verschalte CANCEL-ITEM: */
  mome.add(' ',"escape");
  // The escape item's switch is always enabled and always succeeds, so choosing it simply ends
  // whatever mode was running.
  EmptyOnOffRemoteSwitch eoors= new EmptyOnOffRemoteSwitch("cmdEscape");
  mome.add(eoors);

  mome.popout(60); 
  
  /* Erzeuge Lighttable und verschalte Menu-Eintrag dafuer: */
  /* Erzeuge Bild fuer LightTable, Erzeuge LightTable und Befuelle Menu: */
  PImage lm = loadImage("map.png");
  // The light table covers the same 800 by 600 rectangle as the subgrid boxes, so the map lies
  // under the nodes.
  LightTable ltb = new LightTable(100,100,800,600, lm);  
  
  mome.add('+',"light++");
  // The lighter changes brightness only in stop(), so the light goes up when the '+' mode ends,
  // after its 60-frame popout or earlier when another mode is chosen.
  LightReceiverLighter lrl =  new LightReceiverLighter("cmdLight++",ltb);
  
  OnOffRemoteSwitch onoffSwitch =  new OnOffRemoteSwitch("cmdLight++",lrl);
  mome.add(onoffSwitch);
  mome.popout(60);
  
  // The light table only renders; it takes no input.
  LightTableSignalReceiver ltsr = ltb.makeSignalReceiver(); 
  ltsr.receiveRender();

  mome.add('-',"light--");
  // Works like the lighter, lowering alpha by 10 when its mode ends.
  LightReceiverLower lrll =  new LightReceiverLower("cmdLight--",ltb);
  OnOffRemoteSwitch onoffSwitch2 =  new OnOffRemoteSwitch("cmdLight--",lrll);
  mome.add(onoffSwitch2); 
  mome.popout(60);
 
  /* MassStab Zeug: */

  mome.add('m',"massStab"); 
  // Binds 'm' to MassStab start and stop; without a popout the mode lasts until MassStab.msg
  // selects the escape item itself.
  MassStabSwitch mssMME = new MassStabSwitch(massStab);
  mome.add(mssMME);


  
  // The scale object draws its line and collects the two end points on mouse release.
  MassStabSignalReceiver massStabSR = massStab.makeSignalReceiver(); 
  massStabSR.receiveRender();
  massStabSR.receiveMouseUp();
  
  // finish() has an empty body.
  mome.finish(); 
  
  /* Erzeuge ModeMenu fuer Subgrid Select: */
  ModeMenu momeSubgrid = new ModeMenu("momeSubgrid");
  // Shifts the subgrid menu 20 pixels down so its row lies below the main menu row.
  momeSubgrid.setOffset(0,20);
  // The subgrid menu reacts to render, mouse release and keys like the main menu.
  SignalReceiver sr5 = momeSubgrid.makeSignalReceiver();
  sr5.receiveRender();
  sr5.receiveMouseUp();
  sr5.receiveKey();
  
  /* Erzeuge Menu Eintraege: */
  momeSubgrid.buildMessageItem('0',"Subgrid0", "0switch","0",  subgrids);
  // Like the '0' item above, each digit item gets a Message that sends its digit to the holder;
  // SubGridHolder.msg parses it as the grid index, so key '7' makes grid 7 active.
  momeSubgrid.buildMessageItem('1',"Subgrid1", "1switch","1",  subgrids);
  momeSubgrid.buildMessageItem('2',"Subgrid2", "2switch","2",  subgrids);
  momeSubgrid.buildMessageItem('3',"Subgrid3", "3switch","3",  subgrids);
  momeSubgrid.buildMessageItem('4',"Subgrid4", "4switch","4",  subgrids);
  momeSubgrid.buildMessageItem('5',"Subgrid5", "5switch","5",  subgrids);
  momeSubgrid.buildMessageItem('6',"Subgrid6", "6switch","6",  subgrids);
  momeSubgrid.buildMessageItem('7',"Subgrid7", "7switch","7",  subgrids);
  momeSubgrid.buildMessageItem('8',"Subgrid8", "8switch","8",  subgrids);
  momeSubgrid.buildMessageItem('9',"Subgrid9", "9switch","9",  subgrids);
  
  /* Stage 0 zusammenstellen: */

  gStage.setStageActive(0).ensure();
  
  // Subscription order sets draw order: the light table goes first so the map is drawn under the
  // scale line, the menus and the grids.
  gStage.onStage(ltsr).ensure();
  gStage.onStage(massStabSR).ensure();
  gStage.onStage(msr0).ensure();
  gStage.onStage(sr5).ensure();
  gStage.onStage(sgsr0).ensure();
  
  
  // finish() has an empty body.
  momeSubgrid.finish();

  /* Startauswahl der Modi, ohne den Hotkey anzuzeigen */
  momeSubgrid._showHotKey = false;
  // Subgrid 0 must be selected before 'n': selecting it enables the node switch, and pressing 'n'
  // with a disabled switch would leave no mode running. Hiding the hot key suppresses the big key
  // animation at start.
  momeSubgrid._keyIsPressed('0');
  momeSubgrid._showHotKey = true; 
  
  mome._showHotKey = false;
  // With subgrid 0 active, this starts node placement on grid 0 without the hot key animation.
  mome._keyIsPressed('n');
  mome._showHotKey = true;

}



/**
 * Axis-aligned rectangle in screen pixels with derived edges and corners, used for hit tests and
 * as the base of most drawable widgets.
 */
class Box extends Visible
{
  /**
   * x and y are the top-left corner, b the width and h the height.
   */
  protected float x, y, b, h;
  /**
   * Half width and half height, set only by the constructors, which copy or compute them.
   */
  protected float bh, hh;
  /**
   * Position before the last moveHere, read by oldLocation and oldMittelpunkt.
   */
  protected float oldx, oldy;
  /**
   * Left, right, top and bottom edges, derived by calc from x, y, b and h.
   */
  protected float xl, xr, yo, yu;
  /**
   * Corners clockwise from the top-left, rebuilt by calc and used by overlaps.
   */
  private PVector[] ecken;
  /**
   * -1 marks a box whose number has not been set.
   */
  int name = -1;

  public Box clone()
  {
    // Returns an independent copy built by the copy constructor.
    return new Box(this);
  }

  /**
   * Copies the geometry, then lets calc build a fresh corner array, so the copy shares no corner
   * vectors with the original.
   */
  Box(Box other)
  {
    super(other.instanceName());
    x = other.x;
    y = other.y;
    b = other.b;
    h = other.h;
    bh = other.bh;
    hh = other.hh;
    oldx = other.oldx;
    oldy = other.oldy;
    ecken = new PVector[4];
    name = other.name;
    calc();
  }

  Box(float X, float Y, float B, float H, String s)
  {
    super(s);
    x = X;
    y = Y;
    b = B;
    h = H;
    bh = b/2;
    hh = h/2;
    oldx = x;
    oldy = y;
    ecken = new PVector[4];
    calc();
  }

  /**
   * Reports an error; subclasses that are ticked are meant to supply their own.
   */
  public void tick()
  {
    error.put("overwrite box.tick()");
  }

  /**
   * Draws filled and outlined in myColor with a 1-pixel stroke.
   */
  public void render()
  {
    strokeWeight(1);
    fill(myColor);
    stroke(myColor);
    rect(x,y,b,h);
  }

  public void setName(int n)
  {
    name = n;
  }

  public int name()
  {
    return name;
  }

  public float links()
  {
    return xl;
  }

  public float rechts()
  {
    return xr;
  }

  public float oben()
  {
    return yo;
  }

  public float unten()
  {
    return yu;
  }

  public float breite()
  {
    return b;
  }

  public float hoehe()
  {
    return h;
  }

  /**
   * Enlarges the box by d on every side: a box at (10,10) sized 20 by 20 grown by 2 becomes (8,8)
   * sized 24 by 24.
   */
  public void grow(float d)
  {
    x -= d;
    b += 2*d;
    y -= d;
    h += 2*d;
    calc();
  }

  /* Kanten und Ecken aus x,y,b,h neu berechnen */
  protected void calc()
  {
    // calc must follow every change of x, y, b or h, since the edge getters, corners and the
    // tolerance test read the derived values.
    xl = x;
    xr = xl+b;
    yo = y;
    yu = yo+h;
    ecken[0] = new PVector(xl,yo);
    ecken[1] = new PVector(xr,yo);
    ecken[2] = new PVector(xr,yu);
    ecken[3] = new PVector(xl,yu);
  }

  public PVector location()
  {
    // Returns a new vector, so changing it does not move the box.
    return new PVector(xl,yo);
  }

  public PVector oldLocation()
  {
    return new PVector(oldx,oldy);
  }

  public PVector mittelpunkt()
  {
    // Centre from the edges: a box at (10,20) sized 40 by 30 gives (10+20, 50-15) = (30,35).
    return new PVector(xl+bh, yu-hh);
  }

  public PVector oldMittelpunkt()
  {
    return new PVector(oldx+bh, oldy-hh);
  }

  /**
   * Remembers the old left and bottom edge, matching oldMittelpunkt, which subtracts the half
   * height from the old y; then moves the top-left to target and rebuilds the edges.
   */
  public void moveHere(PVector target)
  {
    oldx = xl;
    oldy = yu;
    x = target.x;
    y = target.y;
    calc();
    iMoved();
  }

  /**
   * Hook after a move; empty here.
   */
  public void iMoved()
  {
  }

  /**
   * True when any corner of either box lies inside the other, each test using a 0.1 margin.
   */
  public boolean overlaps(Box other)
  {
    if(isInside(other.ecken, 4))
    {
      return true;
    }
    if(other.isInside(ecken, 4))
    {
      return true;
    }
    return false;
  }

  /**
   * True as soon as one of the first n points lies inside by more than 0.1.
   */
  public boolean isInside(PVector[] points, int n)
  {
    for(int i = 0; i<n; i++)
    {
      if(isInside(points[i], 0.1f))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests the current Processing mouse position with the inclusive rectangle test.
   */
  public boolean isMouseInside()
  {
    return isInside(mouseX, mouseY);
  }

  /**
   * Edges count as inside: for a box from x 0 to 10, px 10 is still inside.
   */
  public boolean isInside(float px, float py)
  {
    if(x>px)
    {
      return false;
    }
    if(x+b<px)
    {
      return false;
    }
    if(y>py)
    {
      return false;
    }
    if(y+h<py)
    {
      return false;
    }
    return true;
  }

  /**
   * Grows a copy by 2·tol and then requires tol of room, so the point may lie up to tol outside:
   * for a box from x 0 to 10 and tol 1, x from -1 to 11 passes.
   */
  public boolean touches(PVector p, float tol)
  {
    Box grown = new Box(this);
    grown.grow(2*tol);
    return grown.isInside(p, tol);
  }

  /**
   * The point must lie at least tol inside every edge; tol 0 allows points on the edge.
   */
  protected boolean isInside(PVector p, float tol)
  {
    if(p.x-tol<xl || p.x+tol>xr)
    {
      return false;
    }
    if(p.y-tol<yo || p.y+tol>yu)
    {
      return false;
    }
    return true;
  }
}



/**
 * Circle at a position with radius r that can follow the mouse while grabbed and fills itself when
 * hovered or grabbed.
 */
class Circle extends Visible
{
  /**
   * setLoc stores the vector it is given, so several circles can end up sharing one location
   * vector.
   */
  PVector loc;
  float r; 
  /**
   * Squared radius, so the hit test compares squared distances without a square root.
   */
  float r_2; 

  boolean grabbed = false; 
  boolean mouseOverMe = false;
  int grabColor = color(255,100,100);
  
  int labelColor = color(0,0,0);
  
  String label = "";
   
   
  Circle(float x, float y, float R)
  {
    super("circle");
    loc = new PVector(x,y);
    r = R;
    r_2 = r*r; 
  }
  
  /**
   * Returns a copy; changing it does not move the circle.
   */
  public PVector loc()
  {
    return new PVector(loc.x,loc.y);  
  }
  
  /**
   * A null location is reported and ignored, leaving the old one.
   */
  public void setLoc(PVector myloc)
  {
     if(myloc==null)
     {
       error.put("Circle.setLoc(): input is null");
       return; 
     }
     loc=myloc;
  } 
 
  public void setLabel(String mylabel)
  {
   label = mylabel; 
  }
  
  public String label()
  {
    return label; 
  }
  

  /*normalerweise fuer mouseUp - wird aber nie gerufen,weil grabbed und releassed durch mousedown und mouseup gelegt wird*/ 
  public void click()
  {
  }
  
  /**
   * While grabbed, the circle's location follows the mouse; otherwise it only updates the hover
   * flag, which render uses for its fill.
   */
  public void tic()
  {
    if(!grabbed)
    {
      _setMouseOver();
      return; 
    }
    loc.x = mouseX; 
    loc.y = mouseY;
  }
  
  protected void _setMouseOver()
  {
    if(!isInside(mouseX, mouseY))
    {
      mouseOverMe = false;
    }
    else
    {
      mouseOverMe = true; 
    } 
  }
  /**
   * Strictly less than r squared, so points exactly on the rim are outside: for r 6 a point 6
   * pixels away misses.
   */
  public boolean isInside(float x, float y)
  {
    float sqrdist = ((x-this.loc.x)*(x-this.loc.x)+(y-this.loc.y)*(y-this.loc.y));
    if(r_2>sqrdist)
    {
      return true;
    }   
    
    return false;
  }
  
  /**
   * Fill rule: grabbed wins with grabColor, then hover with myColor, else only the outline.
   */
  public void render()
  {
    if(!grabbed)
    {
      if(!mouseOverMe)
      {
        noFill(); 
      }
      else
      {
        fill(myColor);
      }
    }
    else
    {
      fill(grabColor); 
    } 
    ellipse(loc.x,loc.y,r,r);
    fill(labelColor);
    // The label starts 4 pixels left of the centre and half a text height below it.
    text(label,loc.x-4, loc.y+halfTextHeight);
  }
  
  public void youAreGrabbed()
  {
    grabbed = true; 
  }
 
  public void youAreReleased()
  { 
    grabbed = false; 
  }

}


/**
 * Circle that keeps up to ten outgoing links to other flags and can draw arrows to them, always or
 * only while hovered.
 */
class ConnectionFlag extends Circle
{
  /*
  nConnectionsTo ist die Anzahl der Punkte, zu denen die aktuelle Connection Connected
   wird, cTo bezieht sich auf die Liste dieser Punkte
   */
  ConnectionFlag[] cToList; 
  /**
   * Capacity of cToList; connectTo refuses further links once ncToList reaches it.
   */
  int ncToListMax = 10;
  int ncToList = 0; 
  boolean _showConnections = false; 
  boolean _showConnectionsOnMouseOver = false; 
  int arrowSize = 3; 

  ConnectionFlag(float x, float y, float R)
  {
    super(x,y,R);
    // Filled from index 0; only the first ncToList entries are valid.
    cToList = new ConnectionFlag[ncToListMax]; 
  }

  public boolean hasConnectionTo(ConnectionFlag cf)
  {
    if(_findConnection(cf)!=-1)
    {
      return true; 
    }
    return false; 
  }

  /**
   * Compares references, so only the very same flag object counts as connected.
   */
  protected int _findConnection(ConnectionFlag cf)
  {
    for(int i = 0; i<ncToList; i++)
    {
      if(cToList[i]==cf)
      {
        return i; 
      }
    }
    return -1; 
  }

  /**
   * Out-of-range indexes are reported and return null.
   */
  public ConnectionFlag getConnection(int i)
  {
    if(i<0)
    {
      error.put("ConnectionFlag.getConnection(): index negative");
      return null; 
    }
    if(i>=ncToList)
    {
      error.put("ConnectionFlag.getConnection(): index too big");
      return null; 
    }

    return cToList[i];
  }

  public int nConnectionsTo()
  {
    return ncToList; 
  }

  /**
   * Refuses links to itself, duplicate links and links beyond ten, reporting each and returning
   * false; otherwise it appends.
   */
  public boolean connectTo(ConnectionFlag cf)
  {
    if(cf == this)
    {
      error.put("circle.connectTo(): This is a self-Connection");
      return false; 
    }
    if(hasConnectionTo(cf))
    {
      error.put("circle.connectTo(): These are Connected already");
      return false; 
    }
    if(ncToList==ncToListMax)
    {
      error.put("circle.connectTo(): Too many Connections");
      return false; 
    }

    cToList[ncToList] = cf;
    ncToList++; 
    return true; 
  }

  public void click()
  {
    /* nix */
  }



  public void showConnections()
  {
    _showConnections = true;
  }

  public void showConnectionsOnMouseOver()
  {
    _showConnectionsOnMouseOver = true; 
  }

  /**
   * With showConnectionsOnMouseOver, the arrows show exactly while the mouse is inside, because
   * the flag copies mouseOverMe each tic.
   */
  public void tic()
  {
     super.tic(); 
     if(_showConnectionsOnMouseOver ==true)
     {
       _showConnections = mouseOverMe; 
     }

  }


  public void render()
  {
    super.render();
    if(_showConnections)
    {
      _renderConnectionsTo();
    }
  }

  /**
   * Draws one arrow from this centre to each linked flag's centre.
   */
  public void _renderConnectionsTo()
  {
    for (int i = 0 ; i < ncToList ; i++ )
    {
      _renderArrow(loc.x, loc.y, cToList[i].loc.x, cToList[i].loc.y);

    }



  }


  /**
   * The arrow stops one radius short of the target: from (0,0) to (30,40) with r 6 the length 50
   * shrinks to 44, so it ends at (26.4,35.2).
   */
  protected void _renderArrow(float x1, float y1, float x2, float y2)
  {
    /* 
      _renderArrow zeichnet einen Pfeil x1,y1 nach x2,y2, um den Radius verkuerzt.
      Die Rendermatrix wird dafuer voruebergehend manipuliert.
    */
    float dx = x2 - x1; 
    float dy = y2 - y1;

    float dxy = sqrt(dx*dx+dy*dy);
    float dxykrzt = dxy - this.r;
    float x2krzt = x1+dx/dxy*dxykrzt;
    float y2krzt = y1+dy/dxy*dxykrzt;

    line(x1,y1,x2krzt,y2krzt);
    pushMatrix(); 
    translate(x2krzt, y2krzt);
    // Rotating by this angle turns the local direction (0,-1) into the direction back toward the
    // start, so the two head strokes at (±3,-3) trail behind the tip.
    float arrowOffs = atan2((x1-x2krzt),(y2krzt-y1));
    rotate(arrowOffs);
    line(0,0,-arrowSize,-arrowSize);
    line(0,0,arrowSize,-arrowSize);
    popMatrix();
  }
}



/**
 * Counts calls down and signals exactly once when the count reaches zero.
 */
class CountDown
{
  int _lifeTimeCounter = 0; 

  CountDown(int z)
  {
   _lifeTimeCounter = z;
  
  }
  /**
   * With 3 the third call returns true; with 0 the count goes to -1 and it never fires, which is
   * how a MenuItem without a lifetime stays on.
   */
  public boolean tic()
  {
    if(_lifeTimeCounter <0)
    {
      return false;
    }
    
    _lifeTimeCounter--; 
    if(_lifeTimeCounter == 0)
    {
      return true;
    }
    return false;
  }

}

/**
 * Wraps an EditField, takes its "finished" notification, keeps the typed text and passes the
 * notification on to its own subscribers.
 */
class EditFieldAgent extends Subscriber
{
 
  EditField _mySubject;
  
  String _content;

  EditSignalReceiver _signalReceiver = null;
  
  EditFieldAgent(String lab)
  {
    super("EditFieldAgent");
    // The field sits at (10,10) and is 250 by 20 pixels, with a half-transparent white box.
    EditField myEditField = new EditField(10.0f,10.0f, 250.0f,20.0f, lab); 
    myEditField.setColor(255,255,255,50);
    myEditField.subscribe("finished",this);
    _mySubject = myEditField;
  }
  
  public String value()
  {
    return _content;
  }
  
  public SignalReceiver makeSignalReceiver()
  {
    return _mySubject.makeSignalReceiver();
    
  }
  
  /**
   * Accepts only its own field and the "finished" message; anything else is reported and dropped.
   */
  public void msg(String msg, Subject subj)
  {
     if(subj != _mySubject)
     {
       error.put("EditField.msg: falsches Subject: "+subj.instanceName()+"  erwarte Subject :"+_mySubject.instanceName());
       return;
     }
     if(msg!="finished")
     {
      error.put("EditField.msg: falsche Message: "+msg+" erwarte: 'finished'");
      return;
     }
     EditField efsub = (EditField)subj; 
     _content = efsub._myEditcontent;
    
    // The text is stored before delivering, so subscribers such as MassStab can read it through
    // value().
    super.deliver();
  }
}


/**
 * Forwards tic, key, render and click calls to one EditField and answers true each time.
 */
class EditSignalReceiver extends SignalReceiver
{
 
  EditField _receiver;
  
  EditSignalReceiver(EditField receiver, Nummernkasten nk)
  {
    super("EditSignalReceiver");
    _receiver = receiver; 
  
  }

  /**
   * Always answers true, so the dispatcher never reports this receiver.
   */
  public ResponseBool _tic(SignalDispatcher siDi)
  {
    _receiver.tic(); 
    return new ResponseBool(true);
  }

  public ResponseBool _key(char key, SignalDispatcher siDi)
  {
    _receiver.keyIsPressed(key);
    return new ResponseBool(true);
  }  

  public ResponseBool _render(SignalDispatcher siDi)
  {
    _receiver.render();
    return new ResponseBool(true);
  }
  
  
  public ResponseBool _click(SignalDispatcher siDi)
  {
    _receiver.click();
    return new ResponseBool(true);
  }
  
  
  

}

/**
 * Single-line text field that collects typed characters and delivers them to its subscribers on
 * Enter or Return.
 */
class EditField extends Box
{
  
  int _myTextcolor; 

  String _myEditcontent; 
 
  EditField(float x, float y, float b, float h, String label)
  {
    super(x,y,b,h, label);
    // The label is kept as the name and drawn under the box.
    _name = label;
    _myTextcolor = color(255,255,255); 
    _myEditcontent = ""; 
    
  }

  
  public EditSignalReceiver makeSignalReceiver()
  {
    return new EditSignalReceiver(this,gnk);
  }


  public void tic()
  {
  }



  public void click()
  {
  

  }

  /**
   * The label is drawn before the content because _renderLabel sets the fill the content text then
   * uses.
   */
  public void render()
  {
    super.render();
    _renderLabel();
    _renderContent();
    }
  
  /**
   * Baseline at the bottom of the box, using the fill set by _renderLabel.
   */
  private void _renderContent()
  {
    text(_myEditcontent, x,y+h);
  }

  private void _renderLabel()
  {
    fill(_myTextcolor);
    text(_name, x,y+h+h);
  }

  
  /**
   * BACKSPACE removes one character and returns. ENTER or RETURN delivers the content, empties
   * the field for the next entry and returns. Any other key is appended.
   */
  public void keyIsPressed(char k)
  {
    // Processing delivers Backspace, Enter and Return as these key constants; each is handled and
    // returns without being appended.
    if(k==BACKSPACE)
    {
      _deleteLastSign();
      return;
    }
    if(k==ENTER)
    {
      _finish();
      return;
    }
    if(k==RETURN)
    {
      _finish();
      return;
    }

    // Every other key is appended as its character.
    _myEditcontent=_myEditcontent+str(k); 

  }
  
  /**
   * Does nothing on an empty field, so Backspace never goes below zero length.
   */
  private void _deleteLastSign()
  {
    
    int len = _myEditcontent.length();
    if(len==0)
    {
      return;
    }
    _myEditcontent = _myEditcontent.substring(0,len-1); 
    
  }
  
  /**
   * Delivers before clearing, so the agent reads the full text in its msg before it is emptied.
   */
  private void _finish()
  {
    super.deliver();
    _myEditcontent = "";
  }

}


/**
 * Collects up to 40 messages and draws them in the top-left corner in yellow, fading out long
 * after the most recent one.
 */
class Error
{

  String[] stored; 
  int nStored = 0; 
  /**
   * Messages beyond the 40th are dropped silently.
   */
  int nMax = 40; 

  boolean hasError = false; 
  /**
   * 252·50 = 12600 frames, about 504 seconds at 25 frames per second.
   */
  int framesMax = 252*50; 
  /**
   * Frames since the last put; reset to zero by put.
   */
  int alter; 

  Error()
  {
    stored = new String[nMax];
  }

  /**
   * Stores the message, restarts the fade and draws at once, which also counts one frame of age.
   */
  public void put(String s)
  {
    if(nStored==nMax)
    {
      return;
    }

    stored[nStored]=s; 
    nStored++;

    hasError = true;
    alter = 0; 
    render();
  }

  /**
   * Alpha is the number of frames left, capped at 255 and scaled to the 0 to 100 alpha range: with
   * 200 frames left the fill alpha is 200·100/255 ≈ 78.4.
   */
  public void render()
  {
    if(hasError==false)
    {
      return; 
    }   

    alter++; 

    if(alter==framesMax)
    {
      hasError = false;
      return;
    }

    int myalpha = framesMax-alter ; 
    if(myalpha>255)
    {
      myalpha=255;
    }

    fill(250, 250, 30,myalpha*100/255.0f); 

    int ymargin = 22; 
    int xmargin = 10; 

    // All stored messages are drawn, one per 22-pixel line starting at y 10, even those older than
    // the last put.
    for(int i = 0; i<nStored; i++)
    {
     text("error:"+stored[i],xmargin,10+ymargin*i);
    }

  }
}


/**
 * Collects text lines in order and writes them all at once to a file under ./data/.
 */
class FileManager
{


  String _fileName; 

  /**
   * Raw list of the added strings, cast back to String in persist.
   */
  ArrayList _lines;

  FileManager()
  {
    _lines = new ArrayList(); 
  }
  
  public void setFileName(String fn)
  {
    _fileName = fn; 
  }
    
  public void put(String content)
  {
   _lines.add(content);
  }
  
  /**
   * Copies the lines into an array, because saveStrings writes an array with one string per line.
   */
  public void persist()
  {
    int len = _lines.size();
    String[] mystrings= new String[len]; 
    for(int i = 0; i<len; i++)
    {
      mystrings[i]=(String)_lines.get(i);
    }
    
    saveStrings("./data/"+_fileName,mystrings);   
  }





}


/**
 * Adjacency matrix for one subgrid: a grid of clickable flags where the flag in row i, column j
 * switches the link from node i to node j.
 */
class GraphTable extends Box
{

  /**
   * The same ConnectionFlag objects the paired GridBox created, so node positions here follow the
   * nodes on screen.
   */
  ConnectionFlag[] nodes;  

  /**
   * Indexed [from][to]; a flagged entry means a link from the row node to the column node.
   */
  GraphTableFlag[][] connectionFlags;    

  /**
   * The limit of ten nodes matches GridBox's limit, so node numbers in both stay aligned.
   */
  int nnodesMax = 10;   
  int nnodes = 0; 


  float labelOffset;
  float fx,fy;

  /**
   * Written into the save file as the total street width of this subgrid; 300 unless changed.
   */
  int _strassenBreite = 300; 


  int myStrokeColor = color(255,255,255) ;

  /**
   * When true, each new node is linked both ways to the node before it.
   */
  boolean autoConnect; 

  GraphTable(float x, float y, float b, float h)
  {
    super(x,y,b,h,"GraphTable");
    
    autoConnect = true; 

    // For a 200-pixel table, labelOffset = 200/10+5 = 25 and fx = (200-25)/10 = 17.5, so column 2
    // lies at x+25+35.
    labelOffset = b/nnodesMax+5;
    nodes = new ConnectionFlag[nnodesMax]; 
    connectionFlags = new GraphTableFlag[nnodesMax][nnodesMax]; 
    fx = (b-labelOffset)/(nnodesMax); 
    fy = (h-labelOffset)/(nnodesMax);
  }

  public void setStrassenBreite(int b)
  {
    _strassenBreite = b; 
  }

  public String dumpStrassenBreite()
  {
    return "GesamtBreite:"+str(_strassenBreite);  
  }

  public int getStrassenBreite()
  {
    return _strassenBreite;
  }


  /**
   * Valid indexes run from 0 to nnodes-1; others are reported.
   */
  protected boolean _assertIndex(int i)
  {


    if(i<0)
    { 
      error.put("GraphTable._asssertindex(): i<0");
      return false; 
    }

    if(i>nnodes-1)
    {
      error.put("GraphTable._asssertindex(): i too big");
      return false; 
    } 
    return true;

  }

  /**
   * Lists the flagged targets of one node as subgrid digit plus node digit: in subgrid 2, node 3
   * linked to nodes 0 and 4 gives "20,24". An invalid node gives "".
   */
  public String getToList(int subgridIndex, int nodeIndex)
  {

    if(!this._assertIndex(nodeIndex))
    {
      return ""; 
    }

    String subgridIdentifier = str(subgridIndex); 
    // Sized for every node, then copied into an array of the used length, so join gets no empty
    // entries.
    String myToList[] = new String [nnodes]; 

    int j = 0; 
    for(int i = 0; i<nnodes; i++)
    {
      if(connectionFlags[nodeIndex][i].isFlagged())
      {
        myToList[j] = subgridIdentifier+str(i);
        j++;
      }
    }

    String myReturnArray[] = new String[j];
    for (int k = 0; k<j; k++)
    {
      myReturnArray[k] = myToList[k]; 
    }


    return join(myReturnArray,",");
  }


  public void autoConnectOff()
  {
    autoConnect = false; 
  }


  /**
   * The node is appended and gets its row and column of flags; with autoConnect on, the third node
   * (index 2) is linked to node 1 in both directions.
   */
  public void newGridPoint(ConnectionFlag cf)
  {
    // A node that already has links is only reported; it is still added.
    if (cf.nConnectionsTo()>0)
    {
      error.put("GraphTable.newGridPoint(): ConnectionFlag has already a Connection");
    }

    if (nnodes == nnodesMax)
    {
      error.put("GraphTable has too many nodes");
      return; 
    }
    
    nodes[nnodes] = cf;
    
    nnodes++; 
    // The flags are built after the count rises, because _addFlags treats nnodes-1 as the new
    // node's index.
    _addFlags();
   
    if (autoConnect)
    { 
      if (nnodes >1)
      {
        _toggleConnection(nnodes-1, nnodes-2);
        _toggleConnection(nnodes-2, nnodes-1);
      }
    }
    else
    {
      // autoConnect off only skips one link: the next node added is linked again.
      autoConnect= true; 
    }
  }


  /**
   * Adds the new node's column, then its row, then its diagonal entry.
   */
  protected void _addFlags()
  {
    _makeFlagSpalte();
    _makeFlagZeile(); 
    // The diagonal flag has radius 1 and no links, so _toggleConnection reports it and never flags
    // it.
    connectionFlags[nnodes-1][nnodes-1] =  new GraphTableFlag(_calcX(nnodes-1),_calcY(nnodes-1),1);
  }


  /**
   * For each earlier node i, a flag in column last linked to node i and the new node, showing its
   * arrows while hovered.
   */
  protected void _makeFlagSpalte()
  {
    int last = nnodes-1; 
    for (int i = 0; i < last; i++)
    { 
      float x = _calcX(last); 
      float y = _calcY(i);
      connectionFlags[i][last] =  new GraphTableFlag(x,y,5);
      connectionFlags[i][last].connectTo(nodes[i]);
      connectionFlags[i][last].connectTo(nodes[last]);
      connectionFlags[i][last].showConnectionsOnMouseOver();
    }
  }

  /**
   * Mirror of the column: flags in the new row linked to the new node and node i.
   */
  protected void _makeFlagZeile()
  {
    int last = nnodes-1; 
    for (int i = 0; i < last; i++)
    { 
      float x = _calcX(i); 
      float y = _calcY(last);
      connectionFlags[last][i] =  new GraphTableFlag(x,y,5);
      connectionFlags[last][i].connectTo(nodes[last]); 
      connectionFlags[last][i].connectTo(nodes[i]);
      connectionFlags[last][i].showConnectionsOnMouseOver();
    }
  }



  /**
   * Column centre: x plus the label margin plus fx per index.
   */
  protected float _calcX(int id)
  {
    return x+labelOffset+fx*id; 
  }

  protected float _calcY(int id)
  {
    return y+labelOffset+fy*id; 
  }


  /**
   * Ticks every flag so its hover state and arrow visibility stay current.
   */
  public void tic()
  {
    _ticFlags();
  }

  protected void _ticFlags()
  {
    for(int iy = 0; iy<nnodes; iy++)
    {
      for(int ix = 0; ix<nnodes; ix++)
      {
        connectionFlags[iy][ix].tic(); 
      }
    }  
   
  }

  public void mouseUp()
  {
 
    if(isInside(mouseX, mouseY))
    {
      _click();
    }
  }

  /**
   * Toggles only the first flag that contains the mouse, scanning row by row.
   */
  protected void  _click()
  {
 
      for (int iy=0; iy<nnodes; iy++)
      {
        for (int ix=0; ix<nnodes; ix++)
        {
          if (connectionFlags[iy][ix].isInside(mouseX, mouseY))
          {
            _toggleConnection(iy, ix);
            return;
          }
        }
      }
    }



    /**
     * Only flags linked to exactly two nodes are off-diagonal entries; anything else is reported
     * and left unchanged.
     */
    protected void _toggleConnection(int iy, int ix)
    {
      GraphTableFlag flag =  connectionFlags[iy][ix];


      if (flag.nConnectionsTo()!=2)
      {
        error.put("Ein Element in der Graphtable hat nicht genau 2 Elemente");
        return;
      }

      flag.toggleVisualFlag(); 
      return; 
    }


    /**
     * Draws the table box, all flags, row and column numbers and the node count at the top-left
     * corner.
     */
    public void render()
    {
      super.render(); 
      stroke(myStrokeColor); 
      for (int iy=0; iy<nnodes; iy++)
      {
        for (int ix=0; ix<nnodes; ix++)
        {
          connectionFlags[iy][ix].render();
        }
      }


      _renderZeilenLabels();

      _renderSpaltenLabels();

      text(str(nnodes), x,y);
    }
    
    /**
     * Draws one arrow per flagged entry from the row node to the column node, over the grid area
     * rather than inside the table.
     */
    public void renderConnections()
    {
      for(int iy = 0; iy<nnodes; iy++)
      {
         for(int ix = 0; ix<nnodes; ix++)
         {
           if(connectionFlags[iy][ix].isFlagged())
           {
             PVector ny = nodes[iy].loc(); 
             PVector nx = nodes[ix].loc(); 
             // loc() returns copies, so turning nx into the difference vector leaves the node
             // alone; Pfeil expects a start point and a direction.
             nx.sub(ny); 
             new Pfeil(ny, nx).render();
            }
          }
        }
    }

    /**
     * Row numbers sit at the table's left edge, at each row's first flag height plus half a text
     * height.
     */
    protected void  _renderZeilenLabels()
    {
      float ix = x; 
      for (int iy=0; iy<nnodes; iy++)
      {
        float y = connectionFlags[iy][0].loc().y + halfTextHeight;
        String itoa = str(iy);  
        text(itoa, ix,y  );
      }
    } 




    /**
     * Column numbers sit one text height below the table's top, 4 pixels left of each column's
     * flags.
     */
    protected void  _renderSpaltenLabels()
    {
      float yh = y+textHeight; 

      for (int ix=0; ix<nnodes; ix++)
      {
        float x = connectionFlags[0][ix].loc().x-4;
        String itoa = str(ix);  
        text(itoa, x,yh);
      }
    }
  }


/**
 * Matrix entry that can be switched on and off and then draws a filled disc.
 */
class GraphTableFlag extends ConnectionFlag
{

  boolean flagIsOn = false; 
  int flagOnColor;

  GraphTableFlag(float X, float Y,float R)
  {
    super(X,Y,R);
    flagOnColor = color(200,200,230);
  }

  protected void toggleVisualFlag()
  {
     flagIsOn = !flagIsOn;
  }   
  public boolean isFlagged()
  {
    return flagIsOn; 
  }
  /**
   * Draws the normal circle, then a filled disc of the same radius when on.
   */
  public void render()
  { 
    super.render();
    if(!flagIsOn)
    {
     return; 
    }

    fill(flagOnColor);
    ellipse(loc.x,loc.y,r,r);
  }
}

/**
 * Drawing area of one subgrid: creates up to ten nodes by clicking, lets the user drag them and
 * reports each finished drag to its subscribers.
 */
class GridBox extends Box
{

  /**
   * True while node placement runs: a press then makes a node instead of grabbing one.
   */
  boolean makeNewPoint = false; 

  ConnectionFlag[] gridPoint;

  int nGridPointsMax = 10; 
  int nGridPoints = 0; 

  /**
   * mdx and mdy keep the press position; mtx and mty hold the mouse position from the last tic for
   * the crosshair.
   */
  float mdx,mdy;
  float mtx,mty; 
  /* mouse x, mouse y, ablaufend */

  int iGrabbed = -1; 
  /**
   * Set by _makeGridPoint and _doRelease, cleared to -1 by snapTo.
   */
  int lastMovedOrMade  = -1; 
  /*
  Index bzw. Markierung (-1), dass kein Node grabbed ist 
   lastMoved is but doesn't have to be grabbed at the moment.
   Must be accessed via lastMovedOrmade()
   */

  int drawColorHigh, drawColorLow, drawColor; 
  int textColor;
  float radius;

  /**
   * Paired adjacency table; every node made here is added to it at once.
   */
  GraphTable gtb; 

  GridBox(int x, int y, int b, int h, GraphTable gtbValue)
  {
    super(x,y,b,h,"GridBox");
    drawColorHigh = color(255,255,255);
    drawColorLow = color(180,180,255);
    drawColor = drawColorHigh;
    textColor = color(255,255,255);
    radius = 6;  
    gridPoint = new ConnectionFlag[nGridPointsMax]; 
    gtb = gtbValue; 
  }

  public void setName(String s)
  {
    _name = s; 
  }

  protected boolean assertIndex(int i)
  {
    if(i< 0)
    {
      error.put("Gridbox.assertIndex(): index < 0");
      return false; 
    }
    if(i>nGridPoints-1)
    {
      error.put("Gridbox.assertIndex(): index too big");
      return false; 
    }
    return true; 
  }

  /**
   * Coordinates are written relative to the box: a node at (150,220) in a box at (100,100) gives
   * "50.0,120.0".
   */
  public String getKoordinatesForFile(int i)
  {

    if(!assertIndex(i))
    {
      return ""; 
    }

    PVector  loc = gridPoint[i].loc(); 
    return str(loc.x-x)+","+str(loc.y-y);
  }

  public int nNodes()
  {
    return nGridPoints; 
  }

  /**
   * Returns the actual location vector, not a copy, of the first node whose circle contains loc,
   * or null.
   */
  public PVector findSnap(PVector loc)
  {
    boolean inside;
    for(int i = 0; i<nGridPoints; i++)
    {
      inside = gridPoint[i].isInside(loc.x,loc.y); 
      if(inside==true)
      {
        return gridPoint[i].loc; 
      }
    }
    return null; 
  } 

  /**
   * Gives the last moved or made node the target vector itself, so afterwards both nodes share one
   * location and move together.
   */
  public void snapTo(PVector target)
  {
    if(target==null)
    {
      error.put("Gridbox.snapTo(): loc is null");
      return;
    }
    if(lastMovedOrMade==-1)
    {
      error.put("Gridbox.snapTo(): lastMoved is not set");
      return;
    }         
    gridPoint[lastMovedOrMade].setLoc(target);

    lastMovedOrMade = -1; 
    /* snapTo ist immer die letzte Operation an nem Node, der frisch gemacht oder gemoved wurde.*/
  }


  public ConnectionFlag getNode(int i)
  {

    if(i<0)
    {
      error.put("GridBox.getNode(): index <0");
      return null; 
    }
    if(i>=nGridPoints)
    {

      error.put("Gridbox.getNode(): index too big");
      return null;
    }
    return gridPoint[i];
  }

  public int lastMovedOrMade()
  {
    return lastMovedOrMade; 
  }


  public void highLight()
  {
    drawColor = drawColorHigh;
  }

  public void lowLight()
  {
    drawColor = drawColorLow;
  }



  /**
   * Stores the mouse position for the crosshair and ticks each node, which moves a grabbed node
   * with the mouse.
   */
  public void tic()
  {   
    mtx = mouseX; 
    mty = mouseY; 
    for( int i = 0; i<nGridPoints; i++)
    {
      gridPoint[i].tic();
    }
  }

  public void render()
  {

    if(makeNewPoint)
    {
      if(isInside(mtx, mty)){
        fill(drawColor);
      }
      // While placing nodes, a crosshair spans the whole box through the mouse position.
      _renderFadenkreuz(mtx,mty);

    }

    _renderGridpoints();

    fill(textColor);
    text(str(nGridPoints), x,y);

  }

  protected void _renderFadenkreuz(float mx, float my)
  {
    stroke(drawColorHigh);
    line(mx,y,mx,y+h); 
    line(x,my,x+b,my);
  }

  protected void _renderGridpoints()
  {      
    stroke(drawColor);
    for( int i = 0; i<nGridPoints; i++)
    {
      gridPoint[i].render(); 
    }
  }





  /**
   * Silently ignores clicks once ten nodes exist.
   */
  protected void _makeGridPoint(float x, float y)
  {

    if(nGridPoints==nGridPointsMax)
    {
      return;
    }
    gridPoint[nGridPoints] = new ConnectionFlag(x,y,radius);
    gridPoint[nGridPoints].showConnections(); 
    gridPoint[nGridPoints].setLabel(str(nGridPoints)); 
    // Registered before the count rises, so the table's index for this node equals its index here.
    gtb.newGridPoint(gridPoint[nGridPoints]);
    lastMovedOrMade = nGridPoints; 
    nGridPoints++; 


  }


  /**
   * Presses outside the box are ignored; inside, a press either makes a node or tries to grab one.
   */
  public void mouseDown()
  {
    if(!isInside(mouseX, mouseY))
    {
      return; 
    }

    mdx = mouseX; 
    mdy = mouseY; 

    if(makeNewPoint)
    {
      _makeGridPoint(mdx,mdy);  

      return; 
    }

    _tryGrab();
  }

  /**
   * Releases outside the box are ignored, so the grabbed node stays grabbed until a release
   * inside.
   */
  public void mouseUp()
  {
    if(!isInside(mouseX, mouseY))
    {
      return; 
    }

    _tryRelease();
  }


  /**
   * Grabs the first node whose circle contains the press; a second grab while one is held is
   * reported.
   */
  protected void _tryGrab()
  {
    if(iGrabbed!=-1)
    {
      error.put("Gridbox has already grabbed");
      return; 
    }
    for( int i = 0; i<nGridPoints; i++)
    {
      if(gridPoint[i].isInside(mdx,mdy))
      {
        _doGrab(i);
        return; 
      }
    }
  }

  protected void _doGrab(int i)
  {
    iGrabbed = i; 
    gridPoint[iGrabbed].youAreGrabbed();
  }




  /**
   * After the release the subscribers are told, which lets SubGridHolder try to snap the moved
   * node.
   */
  protected void _tryRelease()
  {
    if(iGrabbed!=-1)
    {
      _doRelease();
      deliver();
      /* ohne Delivery wird Verschiebevorgang nicht nach oben gemeldet */
    }  
  }

  protected void _doRelease()
  {
    gridPoint[iGrabbed].youAreReleased(); 
    lastMovedOrMade = iGrabbed; 
    iGrabbed = -1;
  }

  /**
   * Returns a plain boolean; a second start is reported and refused.
   */
  public boolean startMakePoints()
  {
    if(makeNewPoint==true)
    {
      error.put("Gridbox "+_name+".start() : Gridbox arbeitet schon");
      return false;
    }
    makeNewPoint=true; 
    return true;
  }

  /**
   * Answers a FailedBool when placement was not running.
   */
  public ResponseBool stopMakePoints()
  {
    if(makeNewPoint!=true)
    {
      return new FailedBool("Gridbox.stop() : Gridbox arbeitet ohnehin nicht");
    }
    makeNewPoint=false; 
    return new ResponseBool(true);
  }

  public boolean isStarted()
  {
    return makeNewPoint; 
  }

}


/**
 * List of Handshakes created but not yet read; draw expects it to be empty at the end of each
 * frame.
 */
class HandshakeRegistry
{
 
  ArrayList<Handshake> _list;

  HandshakeRegistry()
  {
    _list = new ArrayList<Handshake> (); 
  }
  
  
  public void assertEmptyness()
  {
    if(_list.size()==0)
    {
      return; 
    }
    
    error.put("HandshakeRegistry is not empty: "+str(_list.size())+" elements in list,fist type is:"+_list.get(0).instanceName()+" "+_list.get(0)._msg);
  }
  
  /**
   * Always succeeds.
   */
  public boolean register(Handshake hs)
  {
    _list.add(hs); 
    return true; 
    
  }
  
  /**
   * Handshake does not override equals, so removal finds the very same object; false when it is
   * absent.
   */
  public boolean unregister(Handshake hs)
  {
    return _list.remove(hs);  
  }
  
  public boolean unregisterDeprecated(Handshake hs)
  { 
    
    Integer i = _findDeprecated(hs); 
    
    if(i<0)
    {
      error.put("HandshakeRegistry: Cannot find element to unregister");
      return false; 
    }
    // intValue selects remove(int), removing by position; passing the Integer would call
    // remove(Object) and look for an equal element.
    _list.remove(i.intValue());
    
    return true; 
  }
  
  public Integer _findDeprecated(Handshake hs)
  {
    Integer i = 0; 
    while(i<_list.size())
    {
      if(hs == _list.get(i))
      {
        return i; 
      }
      i++;
    }
    
    return -1; 
  }
  
}

/**
 * Status object that registers on creation and must be read once by ensure or value, which checks
 * and reports failure and deregisters it.
 */
class Handshake
{
  /*
  Das Handshakeobjekt registiert sich bei der Erzeugung am globalHandshakeRegistry. Das
  Getriggerte Objekt kann damit durch den Schluss der Codewelle garantieren, 
  dass der Handshake abgeholt wurde. Anderenfalls muss er ein error.put senden 
  */
  
  boolean _failedHandshake = true;
  
  /**
   * Text reported when a failed Handshake is read.
   */
  String _msg = ""; 
  
  private String _instanceName = "Handshake"; 
  
  /**
   * Registration happens here, so globalHandshakeRegistry must exist before any Handshake is
   * built.
   */
  Handshake(String instanceName)
  {
    _instanceName = instanceName; 
    if(!globalHandshakeRegistry.register(this))
    {
      error.put("Handshake().constructor: Kann mich nicht registrieren!");
    }
  }
  
  protected void _handshakeOK()
  {
    _failedHandshake = false; 
  }
  
  
  /**
   * Reports failure, then deregisters hs; a second call finds nothing to remove and reports that
   * too.
   */
  public void _iWasInspected(Handshake hs)
  {
    if(_failedHandshake)
    {
      error.put("Handshake() Failed: "+_msg); 
    }
    
    if(!globalHandshakeRegistry.unregister(hs))
    {
      error.put("Handshake()._iWasInspected(): Kann mich nicht de-registrieren!"); 
    }
  }
  
  /**
   * Reads the handshake once, reporting failure and deregistering it.
   */
  public void ensure()
  { 
    _iWasInspected(this); 
  }

  
  public String instanceName()
  {
    return _instanceName; 
  }
}

/**
 * Handshake marked successful at creation.
 */
class OK extends Handshake
{
  OK(String s)
  {
    super("OK:"+s);
    super._handshakeOK();
  }
  
  OK()
  {
    super("OK");
    super._handshakeOK();
  }
  
  
}
  
/**
 * Handshake that stays failed, so ensure reports s.
 */
class FAILED extends Handshake
{
   FAILED(String s)
  {
    super("FAILED");
    _msg = s;
  }
}

/**
 * Handshake carrying a boolean; a plain false is not a failure and is not reported, only
 * FailedBool is.
 */
class ResponseBool extends Handshake
{
  boolean _value;
  
  ResponseBool(boolean value)
  {
    super("ResponseBool");
    _value = false; 
    _doInit(value); 
  
  }
  
  /**
   * Like the one-argument form, with s appended to the instance name.
   */
  ResponseBool(boolean value, String s)
  {
    super("ResponseBool:"+s);
    _value = false; 
    _doInit(value);
    
  }
  
  /**
   * A failed ResponseBool reports its message and yields false. Otherwise its value is returned.
   * Either way it is deregistered, so read it only once.
   */
  public boolean value()
  {
    if(_failedHandshake)
    {
      error.put("ResponseBool failed: "+_msg); 
      globalHandshakeRegistry.unregister(this);
      return false;
    }
    super._iWasInspected(this);
    return _value;
  }
  
  /**
   * Marks the handshake successful whatever the value.
   */
  private void _doInit(boolean x)
  {
    _value = x; 
    _handshakeOK();
    
  }
}

/**
 * Always false and marked failed after the parent constructor marked it successful, so value()
 * reports s.
 */
class FailedBool extends ResponseBool
{
 FailedBool(String s)
 {
  super(false,"FailedBool");
  _msg=s;
  _failedHandshake = true;
  
 } 
}
/**
 * Render-only receiver for a HotKeyVisible.
 */
class HotKeyVisibleSignalReceiver extends SignalReceiver
{
  HotKeyVisible _receiver;
  HotKeyVisibleSignalReceiver(HotKeyVisible receiver)
  {
    super("HotKeyVisibleSignalReceiver");
    _receiver =receiver; 
  }
  
  public ResponseBool _render(SignalDispatcher siDi)
  {
   _receiver.render();
   return new ResponseBool(true, "hotkeyVisibleSignalreceiver.render");
  }

}

/**
 * Shows a pressed hot key large in the centre of the window, shrinking and fading over frames, and
 * removes itself from the dispatcher when done.
 */
class HotKeyVisible
{
 
  String _showMe;
  
  /**
   * Frames left; each render lowers it by one, and it also sets the text size.
   */
  int _counter = 75; 
  
  HotKeyVisibleSignalReceiver _mySignalReceiver;
  
  HotKeyVisible(char hotkey)
  {
    _showMe=str(hotkey); 
    _selfStart();
  }
  
  /**
   * Starts at 75, so the first drawn frame uses size 74 and alpha 99; when the count reaches 0 it
   * unsubscribes instead of drawing, after 74 visible frames.
   */
  public void render()
  {
    if(_counter==0)
    {
      error.put("HotKeyVisible.render() wird gerufen, obwohl er unsubscribed sein sollte."); 
      return;
    }
    _counter--; 
    if(_counter==0)
    {
      _selfStop();
      return; 
    }
    
    // Size and fill change only for this text; the default text size is restored afterwards.
    textSize(_counter);
    fill(255,255,255,25+_counter);
    text(_showMe,width/2,height/2); 
    textSize(textHeight);
  }
  
  
  private HotKeyVisibleSignalReceiver makeSignalReceiver()
  {
    _mySignalReceiver = new HotKeyVisibleSignalReceiver(this);
    
    return _mySignalReceiver;
  }
  
  
  /**
   * Subscribes straight to the dispatcher, not to a stage, so stage changes do not remove it; only
   * its own countdown does.
   */
  private void _selfStart()
  {
    HotKeyVisibleSignalReceiver hkvsr = makeSignalReceiver();
    hkvsr.receiveRender();
    
    if(!gSignalDispatcher.subscribe(hkvsr).value())
    {
      error.put("HotKeyVisible: Konnte SignalReceiver des HotKeyVisible nicht anschliessen");
    }
    
  }
  
  /**
   * Called from inside dispatchRender; the dispatcher adjusts its loop index so the next receiver
   * is still drawn.
   */
  private void _selfStop()
  { 
    if(!gSignalDispatcher.unsubscribe(_mySignalReceiver).value())
    {
      error.put("HotKeyVisible._selfKill(): could not unsubscribe at SignalDispatcher");
    }
  }
}
/**
 * Command target that raises the light table's alpha by 10 each time its mode ends.
 */
class LightReceiverLighter extends OnOffable
{
  LightTable _rec; 
  
  LightReceiverLighter(String s, LightTable receiver)
  {
    super(s);
    _rec = receiver; 
    if(_rec == null)
    {
      error.put("LightReceiverLighter.constructor: _rec ist null");
    }
  }
  
  /**
   * Starting has no effect; the change happens in stop().
   */
  public ResponseBool start()
  {
    return new ResponseBool(true, "LightTableStart");
  }
  
  
  /**
   * Raises the alpha when the mode ends.
   */
  public ResponseBool stop()
  {
   
    _rec._moreLight(this);
    return new ResponseBool(true, "LightTableStop");
  }
  
}
/**
 * Command target that lowers the light table's alpha by 10 each time its mode ends.
 */
class LightReceiverLower extends OnOffable
{
  LightTable _rec; 
  
  LightReceiverLower(String s, LightTable receiver)
  {
    super(s);
    _rec = receiver; 
    if(_rec == null)
    {
      error.put("LightReceiverLower.constructor: _rec ist null");
    }
  }
  
  public ResponseBool start()
  {
    return new ResponseBool(true, "LightReceiverlowerStart");
  } 
  public ResponseBool stop()
  {
    _rec._lessLight(this);
    return new ResponseBool(true, "LightReceiverLowerStop");
  }
  
  
}
/**
 * Render-only receiver for a LightTable.
 */
class LightTableSignalReceiver extends SignalReceiver
{
   LightTable _receiver;
  
   LightTableSignalReceiver(LightTable receiver)
  {
    super("LightTableSignalReceiver");
    _receiver = receiver; 
  }

  public ResponseBool _render(SignalDispatcher siDi)
  {
    _receiver.render(); 
    return new ResponseBool(true);
  }
}
/**
 * Draws a background image into its rectangle with an adjustable transparency.
 */
class LightTable extends Box
{

  PImage mySlide; 
  /**
   * Source region in image pixels, from (0,0) to the floored box width and height, so the image is
   * not scaled when it is at least that large.
   */
  int sx,sy,sb,sh;
  /**
   * Alpha on a 0 to 255 scale, converted to the sketch's 0 to 100 alpha range when drawing.
   */
  int alpha = 50; 

  LightTable(float x, float y, float b, float h, PImage Slide)
  {
    super(x,y,b,h,"LightTable");
    mySlide = Slide; 
    sx=0; 
    sy=0; 
    sb=floor(b); 
    sh=floor(h);
  }
 
  public LightTableSignalReceiver makeSignalReceiver()
  {
    return new LightTableSignalReceiver(this);
  }

  /**
   * Alpha 50 becomes a tint alpha of 50·100/255 ≈ 19.6.
   */
  public void render()
  { 
    tint(255,alpha*100/255.0f);
    image(mySlide,x,y,b,h, sx,sy,sb,sh);
  } 
  
  
  /**
   * Steps by 10 and stops at 255.
   */
  public void _moreLight(OnOffable LRL)
  {
   alpha = alpha+10; 
   if(alpha>255)
   {
    alpha = 255; 
   }
  }
  
  /**
   * Steps by 10 and stops at 0.
   */
  public void _lessLight(OnOffable LRL)
  {
   alpha=alpha-10; 
   if(alpha<0)
   {
    alpha=0; 
   }
  } 

}
/**
 * Switch that starts and stops the scale object.
 */
class MassStabSwitch extends OnOffRemoteSwitch
{
  
  MassStab _receiver; 
  
  MassStabSwitch(MassStab receiver)
  {
   super("MassStabSwitch",receiver); 
   _receiver = receiver; 
  }

}
/**
 * Forwards render and mouse release to a MassStab and always answers true.
 */
class MassStabSignalReceiver extends SignalReceiver
{ 
  MassStab _receiver; 
  
  MassStabSignalReceiver(MassStab receiver)
  {
   super("MassStabSignalReceiver");
   _receiver = receiver; 
  }

  public ResponseBool _render(SignalDispatcher siDi)
  {
    _receiver.render(); 
    return new ResponseBool(true);
  }
  public ResponseBool _mouseUp(SignalDispatcher siDi)
  {
    _receiver.mouseUp(); 
    return new ResponseBool(true);
  }
}
/**
 * Lets the user click two points for a scale line, then asks for its real length in centimetres
 * and writes both to the save file.
 */
class MassStab extends OnOffable
{
  /**
   * End points of the scale line; null until set by the first and second click.
   */
  PVector _von; 
  PVector _bis; 
  /**
   * Length text in centimetres, shown and written verbatim; "100000" until the user enters a
   * value.
   */
  String _cm; 
  boolean _active;
  
  MassStab()
  {
    super("MassStab");
    _active = false; 
    _von = null; 
    _bis = null;
    _cm = "100000"; 
  
  }

  /**
   * Handles only "MassStabLaenge", and only after both end points exist; then it takes the typed
   * text, returns to stage 0 and presses escape on the main menu.
   */
  public void msg(String msg, Subject from)
  { 
      
    if(msg!="MassStabLaenge")
    {        error.put("MassStab: erhalte unerkannte Nachricht: "+msg);
      return; 
    }
    
    if(_von==null)
    {
      error.put("MassStab: Erwarte zunaechst den gesamten Vektor, _von fehlt. "+msg);
      return ;
    } 
    
    if(_bis==null)
    {
      error.put("MassStab: Erwarte zunaechst den gesamten Vektor, _bis fehlt. "+msg);
      return;
     }
     
      // The sender has to be the EditFieldAgent, whose value() holds the typed text.
      EditFieldAgent efa = (EditFieldAgent) from; 
      
     _cm = efa.value();
     // Back on stage 0 the edit field is unsubscribed and the menus and grids receive events
     // again.
     gStage.setStageActive(0).ensure();  
     
     // Selecting escape ends the 'm' item, which calls stop() and makes this object inactive.
     mome._keyIsPressed(' ');
     
    
  }

  public MassStabSignalReceiver makeSignalReceiver()
  {
    return new MassStabSignalReceiver(this); 
    
  }
  
  /**
   * Starting clears both points, so each start measures a new line; a second start fails.
   */
  public ResponseBool start()
  {
    if(_active)
    {
      return new FailedBool("MassStab.start(): Is already active"); 
    }
    _von = null; 
    _bis = null; 
    _active = true; 
    return new ResponseBool(true, "MassStab.start()");
  }
  public ResponseBool stop()
  {
    if(!_active)
    {
      return new FailedBool("MassStab.stop(): Is not active"); 
    }
    _active = false; 
    return new ResponseBool(true,"MassStab.stop()"); 
  }
  
  
  /**
   * Gives the line length in pixels and the length text: from (0,0) to (30,40) gives
   * "MassStab:50.0:pixels:" followed by the text and ":cm".
   */
  public String dump()
  {
    if(_bis==null)
    {

      error.put("MassStab: Es wurde kein Mass-Stab festgelegt");
      // Without a second point it reports and falls back to 1 pixel for 1 cm.
      return "MassStab:"+ str(1)+":pixels:"+ str(1)+":cm";
    }
    
    float dx = (_bis.x-_von.x);
    float dy = (_bis.y-_von.y);
    float pixels = sqrt(dx*dx+dy*dy);

    return "MassStab:"+str(pixels)+":pixels:"+_cm+":cm";
   
  }

   
  
  public void mouseDown(){
    /* nix */
  }

  
  
  /**
   * Sets the length text directly, without the checks in msg.
   */
  public void userInput(String s)
  {
    _cm = s;
  }
  
  /**
   * While active, the first release sets the start point and the second the end point; later
   * releases are ignored.
   */
  public void mouseUp(){
   
   if(!_active)
   {
    return; 
   }
    
    if (_von==null)
    {
      _von = new PVector(mouseX,mouseY);
      return; 
    }
    
    if(_bis==null)
    {
      _bis = new PVector(mouseX,mouseY);
      
      // With both points set, stage 1 shows the edit field; the mode menus are unsubscribed until
      // msg switches back.
      gStage.setStageActive(1).ensure();
      return; 
    }
    
    return; 
  }
  

  
  
  /**
   * Draws nothing before the first click, a rubber line to the mouse after it, and the fixed line
   * with its label after the second.
   */
  public void render(){

    if(_von==null)
    {
      return; 
    }
    if(_bis ==null)
    {
      _renderline(_von, new PVector(mouseX, mouseY));
      return;
    }
    
    _renderline(_von,_bis);
    
    float x = (_von.x+_bis.x)/2;
    float y = (_von.y+_bis.y)/2; 
    
    
    // The label uses the small font at half size; the default font and size are restored
    // afterwards.
    textFont(smallfont);
    textSize(halfTextHeight); 
    fill(255);
    text(_cm+ " cm",x,y);
    textFont(font);
    textSize(textHeight);
  } 
  
  protected void _renderline(PVector a, PVector b) 
  {

    line(a.x, a.y, b.x , b.y);
  
  
  }

 
    


}
/**
 * One entry of a ModeMenu: hot key, label, screen cell and the Remote that starts and stops its
 * mode, optionally ended by a timer.
 */
class MenuItem
{
  
  /**
   * CountDown(0) never fires, so items without a lifetime stay on until another mode is chosen.
   */
  CountDown _timer = null; 
  /**
   * Lifetime in frames used to restart the timer on each start; 0 means no lifetime.
   */
  int _autoOfftime = 0; 
  
  char keyValue; 
  
  String label; 
  
  PVector location; 
  
  Box _box; 
  
  /**
   * Command attached by ModeMenu.add(Remote); at most one per item.
   */
  Remote _cmd; 
  
  
  /**
   * True from a successful start until a successful end.
   */
  boolean _cmdIsStarted = false; 
  
  
  MenuItem(char key, String txt) 
  { 
    keyValue = key; 
    label = txt;
    _cmd=null; 
    _timer = new CountDown(0);
  }
  
  /**
   * An item without a command counts as disabled, so its label is not drawn.
   */
  public boolean isEnabled()
  {
    if(_cmd == null)
    {
      return false; 
    }
    return _cmd.isEnabled(); 
  }
  
  public boolean add(Remote c)
  {
    if(_cmd!=null)
    {
      error.put("MenuItem.add(command): Das Item "+label+" hat schon ein Command");
      return false;
    }
    _cmd = c; 
    return true;
    
  }
  
  public boolean isLabel(String l)
  {
    if(label==l)
    {
     return true; 
    }
    return false;
  }
  
  
  /**
   * Fails when not started; keeps the item started if the command refuses to deactivate.
   */
  public ResponseBool itemActivityEnds()
  { 
    if(!_cmdIsStarted)
    {
      return new FailedBool("MenuItem: "+label+".itemActivityEnds() es ist gar kein command gestartet"); 
    }
    
    if(!_cmd.deactivate().value()){
      return new ResponseBool(false, "MenuItem.ItemActivityEnds");
    }
    _cmdIsStarted = false; 
    return new ResponseBool(true, "MenuItem.ItemActivityEnds");
    
  }
  
  /**
   * Fails when already started or without a command; a refused activation is a plain false.
   */
  private ResponseBool itemActivityStarts()
  { 
    if(_cmdIsStarted)
    {
      return new FailedBool("MenuItem: "+label+".startCommand(): ist schon gestartet");
    }
    if(_cmd==null){
      return new FailedBool("MenuItem: "+label+".startCommand(): hat kein Startcommand");
      }
    // The item counts as started only if activation succeeded.
    _cmdIsStarted = _cmd.activate().value(); 
    
    if(_cmdIsStarted!=true)
    {
      return new ResponseBool(false, "MenuItem.ItemActivityStarts");
    }
    
    // Each start gets a fresh countdown, so a popout item ends the same number of frames after
    // every start.
    if(_autoOfftime>0)
    {
      _timer = new CountDown(_autoOfftime); 
    }
    return new ResponseBool(true,"MenuItem.ItemActivityEnds");
   
  } 
   
  public boolean isStarted()
  {
   return _cmdIsStarted; 
  }
  
  /**
   * Sets the lifetime used from the next start on.
   */
  public void setLifeTime(int z)
  {
    _timer = new CountDown(z); 
    _autoOfftime = z; 
  }
  
  /**
   * Called from ModeMenu's render for the current item, so the countdown runs in rendered frames.
   */
  public boolean tic()
  {
    return _timer.tic(); 
  }
  
  public char getKey()
  {return keyValue;} 
  
  public String getLabel()
  {return label;}
  
  public Box getBox()
  {
    return _box; 
  } 
  
  public PVector getLocation()
  {
    return location; 
  }
  
  /**
   * The cell's box is half-transparent white and is used for drawing and for mouse hits.
   */
  public void setLocation(float x, float y, float b, float h)
  {
    location = new PVector(x,y); 
    _box = new Box(x,y,b,h, label); 
    _box.setColor(255,255,255,50);
  }
  
} 
/**
 * Forwards keys, mouse release and render to a ModeMenu and always answers true.
 */
class ModeMenuSignalReceiver extends SignalReceiver
{
  ModeMenu _receiver; 
  
  ModeMenuSignalReceiver(ModeMenu receiver)
  {
   super("ModeMenuSignalReceiver");
   _receiver = receiver; 
  }   
  
  public ResponseBool _key(char key, SignalDispatcher siDi)
  {
    _receiver._keyIsPressed(key);
    return new ResponseBool(true);
  }

  public ResponseBool _mouseUp(SignalDispatcher siDi)
  {
    _receiver.mouseUp(); 
    return new ResponseBool(true);
  }
  
  public ResponseBool _render(SignalDispatcher siDi)
  { 
     _receiver.render(); 
     return new ResponseBool(true);
  }
}


/**
 * Row of mode items; at most one item is current, and choosing another by key or click ends the
 * current mode before starting the new one.
 */
class ModeMenu{

  ArrayList<MenuItem> modes; 
  MenuItem _lastAddedItem; 
  /**
   * Count of added items.
   */
  int _n; 
  /**
   * Index of the running item, or -1 when none runs.
   */
  int _currentMode;
  int myColor;
  
   
  /* Abmessungen eines auf dem Bildschirm gerenderten Eintrags */
  int _height; 
  int _width;
  
  String _menuName; 
  
  /* Spalte und Zeile fuer die Position des naechsten Eintrags */
  int _lcx;
  /**
   * Next free column and row for a new item; both start at 0.
   */
  int _lcy; 
  
  PVector _offset; 
  
  /**
   * When false, a key press does not show the big hot key animation; callers turn it off around
   * programmatic presses.
   */
  boolean _showHotKey; 
  
  /**
   * Each cell is one text height tall and seven wide: 18 by 126 pixels.
   */
  ModeMenu(String name){
    myColor = color(255,255,255,50); 
    
    _height = textHeight;    
    _width =_height*7; 
    _offset = new PVector(0,0); 
   _currentMode = -1;
    _showHotKey = true; 
    
    modes = new  ArrayList<MenuItem>();
    _menuName = name; 
  }
  
  public ModeMenuSignalReceiver makeSignalReceiver()
  {
    return new ModeMenuSignalReceiver(this);  
  }
  
  public void setOffset(float x, float y)
  {
    _offset.x = x; 
    _offset.y = y; 
  }
  
  /**
   * Reads Processing's key, the last key pressed.
   */
  public void keyIsPressed()
  {
    _keyIsPressed(key);
  }
  
 /**
  * Finds the item with this key; pressing the key of the running item does nothing, any other
  * matching key ends the running mode and starts the new one.
  */
 private void _keyIsPressed(char k)
  {
    int lenModes = modes.size(); 
    for(int i = 0; i<lenModes ; i++)
    {
      if(k == modes.get(i).getKey())
      {
      
      
      if(_currentMode !=-1) 
      {
        if(k == modes.get(_currentMode).getKey()) {
         return; 
       }
      }
      if(_showHotKey)
      {
        _doShowHotKey(k);
      }
      // A refused switch stops the search.
      if(!_doSwitchMode(i).value())
      {
        return;
      }
      
      } 
    }
  }
  
  
  private void _doShowHotKey(char k)
  {
    new HotKeyVisible(k);
  }
   
  
  
  /**
   * Attaches the command to the most recently added item.
   */
  public void add(Remote cmd){
    if(!_lastAddedItem.add(cmd)){
      error.put("ModeMenu.add(command): Fehler!");
    }
  }

  public void add( char k, String Label){
    /*
    hier wird für jeden MenuItem noch eine Position berechnet und mitgespeichert
    */ 
    MenuItem tmpitem =  new MenuItem(k, Label); 
    modes.add(tmpitem);
    _lastAddedItem=tmpitem; 
    
    
   // Wraps before a cell would cross the window edge: with 126-pixel cells and width 1200 nine
   // fit, and the tenth (column 9, 10·126 = 1260) starts a new row.
   if((_lcx+1)*_width>width)
   {
    _lcx =0;
    _lcy++;
   }
  
  
  
    tmpitem.setLocation(_offset.x+_lcx*_width,_offset.y+_lcy*_height, _width, _height);
    _n++; _lcx++;
  }
  
  /**
   * Gives the most recently added item a lifetime of z rendered frames.
   */
  public void popout(int z)
  {
    
    MenuItem mi = modes.get(modes.size()-1);
    
    mi.setLifeTime(z); 
    
  }

  public void render(){
   _renderModes();
   _renderCurrentMode();
  }




  /**
   * A click inside an item's box acts like its hot key, without the hot key animation.
   */
  public void mouseUp()
  {
    int len = modes.size(); 
    for(int i = 0; i<len; i++)
    {
      MenuItem mi = modes.get(i); 
      Box bo = mi.getBox(); 
      
      if(bo.isMouseInside())
      { 
        _showHotKey = false;          
        _keyIsPressed(mi.getKey());
        _showHotKey = true; 
       
       return;
      }
    }
    
  }



  /**
   * Draws every item box; the label and hot key only for enabled items.
   */
  private void _renderModes(){

    for(int i = 0; i<modes.size() ; i++)
    {
      
      MenuItem tmpMode = modes.get(i); 
      PVector lk = tmpMode.getLocation();
      noFill();
      tmpMode.getBox().render();
     
      if(tmpMode.isEnabled()){
        fill(50,50,50,100);
        text(tmpMode.getLabel(), lk.x, lk.y+_height);
    
      text(tmpMode.getKey(), lk.x+_width-_height,lk.y+_height);
      }
    }

  }
  
  /**
   * Adds an item whose Message sends msgstring to the target when the item starts.
   */
  public void buildMessageItem(char hotkey, String menuItemName,String newRemoteName, String msgstring, OnOffable onoffable)
  {
            this.add(hotkey,menuItemName);
          Message msg_n = new Message(newRemoteName, onoffable, msgstring);
          this.add(msg_n);
  }
  
  
  /**
   * Marks the running item with a green rectangle and advances its timer; when the timer fires,
   * the menu switches to no mode.
   */
  private void _renderCurrentMode()
  {
    
    if(_currentMode<0)
    {
      return;
    }
    
    MenuItem tmpMode = modes.get(_currentMode);
    PVector lk = tmpMode.getLocation(); 
    
    fill(80,120,80,50); 
    noStroke(); 
    rect(lk.x,lk.y, _width, _height);
   
    // Fires once for a popout item, ending it through _doSwitchMode(-1).
    if(tmpMode.tic())
    {
      
       ResponseBool bo = _doSwitchMode(-1) ;
       if(!bo.value())
       {
         error.put("ModeMenu._renderCurrentmode(): konnte Modus nicht automatisch abschalten:"+tmpMode.getLabel()+" "+bo.instanceName());
       }
     
    }
    

  }
  
  /**
   * Ends the running item first; if it refuses, the switch fails and it stays current. Then -1
   * means stop here; otherwise the new item starts and becomes current only on success.
   */
  private ResponseBool _doSwitchMode(int m)
  {
        
     if(_currentMode!=-1){
       
       MenuItem oldMode =modes.get(_currentMode); 
       
       if(oldMode.isStarted())
       {
         
         if(!oldMode.itemActivityEnds().value())
         {
          return new ResponseBool(false, "ModeMenu._doSwitchMode1");
        }
        _currentMode = -1; 
       }
       else
       {
        error.put("ModeMenu _doSwitchMode(): running MenuItem is not started");
        
       _currentMode=-1; 
      }
    }


    if(m==-1)
    {
     return new ResponseBool(true, "ModeMenu._doSwitchMode2");
    }

    MenuItem newMode = modes.get(m);
    if(!newMode.itemActivityStarts().value())
    {
      return new ResponseBool(false, "ModeMenu._doSwitchMode3");
    }

    _currentMode = m; 


    return new ResponseBool(true, "ModeMenu._doSwitchMode4");
  }  
  
  /**
   * Empty body.
   */
  public void finish()
  {
    
  }
}


/**
 * Hands out ascending integers from one counter shared by receivers and visibles.
 */
class Nummernkasten
{

  int _current = 0;

  Nummernkasten()
  {
  }

  /**
   * Increments first, so the first number is 1 and 0 is never handed out.
   */
  public int abreissen()
  {
    _current++;
    return _current; 
  }
}
/**
 * Menu command that can be enabled or disabled; the base activate and deactivate answer failure
 * and are overridden by the commands used.
 */
class Remote
{
 
  OnOffable _receiver; 
  String  _name; 
  
  /**
   * Enabled unless disable() is called.
   */
  boolean _enabled = true; 

  Remote(String name)
  {
    _init(name, false);
    _receiver = null; 
  }
  
  Remote(String name, OnOffable receiver)
  {
    _receiver = receiver;
    _init(name, true);
  }
  
  /**
   * Reports a command that needs a receiver but has none; the name "emptyOnOffRemoteSwitch" is
   * exempt.
   */
  private void _init(String n, Boolean withReceiver)
  {
   _name = n; 
   if((_receiver!=null)||(!withReceiver)||(_name.equals("emptyOnOffRemoteSwitch")))
   {
    return; 
   }
   error.put("Remote: "+_name+" hat keinen Receiver");
  }
  
  
  public void enable()
  {
   _enabled = true; 
  }
  
  public void disable()
  {
   _enabled = false; 
  }
  
  public boolean isEnabled()
  {
   return _enabled; 
  }
  
  public ResponseBool activate()
  {
    return new FailedBool("Remote.activate(): To be overwritten"); 
  }
  
  public ResponseBool deactivate()
  {
    return new FailedBool("Remote.deactivate(): To be overwritten"); 
  }
}
/**
 * Command that sends a fixed string to its receiver on activation and succeeds on deactivation.
 */
class Message extends Remote
{
  String _msg; 
  Message(String name, OnOffable receiver, String msg)
  {
    super(name, receiver); 
    _msg = msg; 
  }
  
  /**
   * Returns the receiver's answer to the string, so an unknown string fails the item's start.
   */
  public ResponseBool activate()
  {
    return _receiver.msg(_msg); 
    
  }
  
  public ResponseBool deactivate()
  {
    return new ResponseBool(true, "Message"); 
    
  }
}
/**
 * Switch without a receiver that is always enabled and always succeeds; used for the escape item.
 */
class EmptyOnOffRemoteSwitch extends OnOffRemoteSwitch
{
 
   EmptyOnOffRemoteSwitch(String s)
   {
    super("emptyOnOffRemoteSwitch", null);
   }
   
   public boolean isEnabled()
   {
     return true; 
   }
   
   public ResponseBool activate()
   {
     return new ResponseBool(true); 
   } 
   
   public ResponseBool deactivate()
   {
     return new ResponseBool(true); 
   }    


}
/*
Die OnOffRemoteSwitch wird im Menu angedockt, schaltet sich dann ein und 
führt beim Schalten ihr Command aus. 

Einmal aus, dekativiert sie sich wieder 
*/

class OnOffRemoteSwitch extends Remote
{

   /**
    * True between a started activation and the next deactivation.
    */
   boolean _hasStarted = false; 
  
  OnOffRemoteSwitch(String n, OnOffable receiver)
  {
    super(n,receiver); 
  }
  
  
  OnOffRemoteSwitch(String n)
  {
   super(n); 
  }
  
  
  
  /**
   * A disabled switch answers a plain false; stopping twice is a FailedBool.
   */
  public ResponseBool deactivate()
  {
    if(!_enabled)
    {
      return new ResponseBool(false, "OnOffRemoteSwitch.deactivate");
    }
    if(!_hasStarted)
    {
      return new FailedBool("Command"+_name+" is stopped already"); 
    }
    _hasStarted = false; 
     return _doStop();
  }
 
  
  /**
   * A disabled switch answers a plain false; starting twice is a FailedBool. The flag is set
   * before the receiver is asked.
   */
  public ResponseBool activate()
  { 
    if(!_enabled)
    {
      return new ResponseBool(false, "OnOffRemoteSwitch.activate");
    }    
    if(_hasStarted)
    {
      return new FailedBool("OnOffRemoteSwitch:"+_name+"is started already"); 
    }   

 
    _hasStarted = true; 
    return _doStart();

  }
  
  protected ResponseBool _doStop()
  {
    return _receiver.stop(); 
  }
  
  /**
   * Turns the receiver's result into a new ResponseBool, so a receiver failure becomes a plain
   * false for the menu.
   */
  protected ResponseBool _doStart()
  { 
    if(!_receiver.start().value())
    {return new ResponseBool(false, "OnOffRemoteSwitch._doStart");
    
    }
    return new ResponseBool(true, "OnOffRemoteSwitch._doStart");

  }    



}


/**
 * Target of menu commands: msg for Message commands, start and stop for switches; the base answers
 * failure to each.
 */
class OnOffable extends Subscriber
{
  
  String _name; 
  
  OnOffable(String n)
  {
    super(n); 
    _name = "OnOffable:"+n;
  }

  
  public ResponseBool msg(String msg)
  {
   
    return new FailedBool(_name+":To be filled with code, if different commands possible");
  }
  
  
  public ResponseBool start()
  {
    return new FailedBool(_name+"To be filled with code, if only one command possible");
  }
  
  public ResponseBool stop()
  {
    return new FailedBool(_name+"To be filled, to end the command");
  }

}

/**
 * Straight arrow between two points with a triangular head, drawn through Visible's shifted and
 * scaled line routine.
 */
class Pfeil extends Visible
{
  PVector loc0, loc1, loc1a, loc1b;

  /**
   * Takes a start point and a direction vector: with v0 (0,0) and v1 (100,0), the shaft runs from
   * (10,0) to (90,0) and the head base lies at (80,±2.5).
   */
  Pfeil(PVector v0, PVector v1)
  {
    super("Pfeil");
    float arrowShaftFactor = 0.9f; /*bleibt von v1 uebrig*/
    float arrowHeadFactor = 0.7f; /*bleibt von v0 uebrig*/ 
    float arrowGarage = 0.1f;  /*Abstand des Pfeilanfangs von v0*/

    float arrowWidth = 0.025f; /* width/length */

    PVector shv = new PVector(v1.x, v1.y);  /*shaft vector*/
    PVector hhv = new PVector(v1.x, v1.y);  /*headhalf vector*/
    PVector ghv = new PVector(v1.x, v1.y);  /*garagehalf vector*/

    shv.mult(arrowShaftFactor);
    hhv.mult(arrowHeadFactor); 
    ghv.mult(arrowGarage);


    loc0 = new PVector(v0.x, v0.y);
    loc1 = new PVector(loc0.x, loc0.y);

    loc0.add(ghv);
    loc1.add(shv);



    PVector wwv = new PVector(-v1.y, v1.x);
    wwv.mult(arrowWidth);

    loc1a = new PVector(loc0.x+hhv.x, loc0.y+hhv.y);
    loc1b= new  PVector(loc1a.x, loc1a.y);

    loc1a.add(wwv);
    loc1b.sub(wwv);
  }

  /**
   * Shifts all four points by dv.
   */
  public void move(PVector dv)
  {
    loc0.add(dv);
    loc1.add(dv);
    loc1a.add(dv);
    loc1b.add(dv);
  }


  /**
   * Draws the shaft, both head sides and the head base.
   */
  public void render()
  {
    _renderline(loc0, loc1);
    _renderline(loc1, loc1a);
    _renderline(loc1, loc1b);
    _renderline(loc1a, loc1b);
  }
}



/**
 * Command target that writes all subgrids and the scale to the file "Streets.grid" when it gets
 * the message "save".
 */
class Save extends OnOffable
{

  SubGridHolder _gridContainer; 

  MassStab _massStab; 


  Save(SubGridHolder gc, MassStab ms)
  {
    super("SaveOnOffable");
    _gridContainer = gc;
    _massStab = ms; 
  }


  /**
   * Any instruction other than "save" fails.
   */
  public ResponseBool msg(String instruction )
  {
    if(instruction != "save")
    {
      return new FailedBool("Save.msg() erwartet die msg 'save', bekommt aber:"+instruction);
    }
    saveToFile();
    return new ResponseBool(true,"Save.msg() has saved");
  }





  /**
   * Writes a header line, the scale line, then for each subgrid with nodes a comment line, its
   * street width and one line per node with id, relative coordinates and targets.
   */
  public void saveToFile()
  {


    FileManager fileManager = new FileManager();

    fileManager.setFileName("Streets.grid");

    fileManager.put("StreetGrid 1.0");
    fileManager.put(_massStab.dump());


    // All ten subgrids are visited; empty ones write no lines.
    int ngrids = _gridContainer.nGrids();  

    for(int igrid = 0; igrid<ngrids; igrid++)
    { 


      GraphTable table = _gridContainer.getGraphTable(igrid);
      GridBox grid = _gridContainer.getGridBox(igrid);  

      int nnodes = grid.nNodes(); 

      if (nnodes>0)
      {
        fileManager.put("// Subgrid "+str(igrid));
        fileManager.put(table.dumpStrassenBreite());
      }



      for(int inode = 0; inode<nnodes; inode++)
      { 
        String koordinates = grid.getKoordinatesForFile(inode); 
        String toList = table.getToList(igrid, inode);

        // Targets get a leading comma only when there are any, so a node without links ends after
        // its coordinates.
        if (!toList.equals(""))
        {
          toList= ","+toList;
        }

        // Ids are subgrid digit plus node digit: node 3 of subgrid 2 at relative (50,120) linked
        // to nodes 0 and 4 writes "23,50.0,120.0,20,24".
        fileManager.put(str(igrid)+str(inode)+","+koordinates+toList);
      } 
    }

    fileManager.persist();
  }
}




/**
 * List of subscribed receivers; each dispatch calls, in list order, every receiver that asked for
 * that event and reports any that answers false.
 */
class SignalDispatcher
{

  ArrayList<SignalReceiver> _receivers; 

  SignalDispatcher()
  {
    _receivers = new ArrayList<SignalReceiver>();  
  }

  /**
   * A receiver whose id is already present is refused.
   */
  public ResponseBool subscribe(SignalReceiver sr)
  {
    if(_find(sr)!=-1)
    {
      return new FailedBool("SignalDispatcher.subscribe(): Diesen Receiver habe ich schon");
    }

    _receivers.add(sr);
    return new ResponseBool(true);
  } 

  public ResponseBool unsubscribe(SignalReceiver sr)
  {
    int i = _find(sr);

    if(i<0)
    {
      return new FailedBool("SignalDispatcher.unsubscribe(): Can not find index in List"+", Element heisst: "+sr._name+" id ist: "+str(sr.id()));
    }

    // Removal by index returns the removed receiver.
    SignalReceiver s = _receivers.remove(i);

    if(s==null)
    {
      return new FailedBool("SignalDispatcher.unsubscribe(): could not remove item "+s._name);
    }

    return new ResponseBool(true);
  }  

  /**
   * Matches by the receiver's id, not by reference.
   */
  public int _find(SignalReceiver sr)
  {  
    int o = sr.id();

    for (int i = 0; i<_receivers.size(); i++)
    {
      if (o== _receivers.get(i).id())
      {
        return i;
      }
    }
    return -1;
  }




  /**
   * Only receivers that called receiveKey are called; the same filter pattern is used for the
   * other events.
   */
  public void dispatchKey(char k)
  {  
    for (int i = 0; i<_receivers.size(); i++) 
    { 
      SignalReceiver sr=_receivers.get(i); 
      if(sr._receiveKey!=true)
      {
        continue;
      }
      if(!sr._key(k, this).value())
      {
        error.put("SignalDispatcher.dispatchKey("+str(k)+"): ein receiver meldet false");
      }
    }
  }  

  public void dispatchMouseDown()
  {  
    for (int i = 0; i<_receivers.size(); i++) 
    { 
      SignalReceiver sr=_receivers.get(i); 
      if(sr._receiveMouseDown!=true)
      {
        continue;
      }
      if(!sr._mouseDown(this).value())
      {
        error.put("SignalDispatcher.dispatchMouseDown(): ein receiver meldet false");
      }
    }
  }  

  public void dispatchMouseUp()
  {  
    for (int i = 0; i<_receivers.size(); i++) 
    { 
      SignalReceiver sr=_receivers.get(i); 
      if(sr._receiveMouseUp!=true) 
      {
        continue;
      }
      if(!sr._mouseUp(this).value())
      {
        error.put("SignalDispatcher.dispatchMouseUp(): ein receiver meldet false");
      }
    }
  }  

  public void dispatchTic()
  {  
    for (int i = 0; i<_receivers.size(); i++) 
    { 
      SignalReceiver sr=_receivers.get(i); 
      if(sr._receiveTic!=true) 
      {
        continue;
      }
      if(!sr._tic(this).value())
      {
        error.put("SignalDispatcher.dispatchTic(): ein receiver meldet false");
      }
    }
  }
  
  /**
   * Render also tolerates removal during the loop, as HotKeyVisible unsubscribes itself while
   * rendering.
   */
  public void dispatchRender()
  {  
    for (int i = 0; i<_receivers.size(); i++) 
    { 
      SignalReceiver sr=_receivers.get(i); 
      if(sr._receiveRender!=true) 
      {
        continue;
      }
      if(!sr._render(this).value())
      {
        error.put("SignalDispatcher.dispatchRender(): ein receiver meldet false");
      }
      // A receiver that unsubscribed while rendering must not make the next one be skipped.
      if(i<_receivers.size() && _receivers.get(i)!=sr)
      {
        i--;
      }
    }
  }
}

/**
 * Base for event receivers: flags choose which events the dispatcher delivers, and the handlers
 * answer with a ResponseBool.
 */
class SignalReceiver
{
  Boolean _receiveKey; 
  Boolean _receiveMouseDown ;
  Boolean _receiveMouseUp ;
  Boolean _receiveTic ;
  Boolean _receiveRender ;

  String _name; 
  /**
   * Unique id used by the dispatcher to find the receiver.
   */
  int _rid = 0; 


  SignalReceiver(String name)
  {
    _receiveKey = false; 
    _receiveMouseDown= false;
    _receiveMouseUp = false;
    _receiveTic = false; 
    _receiveRender = false;
    _name = name; 
    // Taken from gnk, so gnk must exist before the first receiver is built.
    _rid = gnk.abreissen();
  }

  public int id()
  {
    return _rid;
  }

  public void receiveKey()
  {
    _receiveKey = true;
  }

  public void receiveMouseDown()
  {
    _receiveMouseDown = true;
  }

  public void receiveMouseUp()
  {
    _receiveMouseUp = true;
  }

  public void receiveTic()
  { 
    _receiveTic = true;
  }

  public void receiveRender()
  {
    _receiveRender = true;
  }
  
  
  /**
   * Base handlers answer failure; a subclass must override each handler whose event it subscribes
   * to.
   */
  public ResponseBool _key(char k, SignalDispatcher siDi)
  {
    return new FailedBool("SignalReceiver "+_name+".key(): to be filled with code");
  }

  public ResponseBool _mouseDown(SignalDispatcher siDi)
  {
    return new FailedBool("SignalReceiver "+_name+".mouseDown(): to be filled with code");
  }

  public ResponseBool _mouseUp(SignalDispatcher siDi)
  {
    return new FailedBool("SignalReceiver "+_name+".mouseUp(): to be filled with code");
  }


  public ResponseBool _tic(SignalDispatcher siDi)
  {
    return new FailedBool("SignalReceiver "+_name+".tic(): to be filled with code");
  }

  public ResponseBool _render(SignalDispatcher siDi)
  {
    return new FailedBool("SignalReceiver "+_name+".tic(): to be filled with code");
  }
}




/**
 * Group of receivers that are subscribed to the dispatcher together when the stage is activated
 * and unsubscribed together when it is deactivated.
 */
class Stage
{
 
  SignalDispatcher _dispatcher; 
  
  ArrayList<SignalReceiver> _srList;
  
  Boolean _active;
  
  Stage(SignalDispatcher dispatcher)
  {
    _active = false; 
    
    _dispatcher = dispatcher;
    
    _srList = new ArrayList<SignalReceiver>();
  }
  
  /**
   * Added receivers are remembered even while inactive and subscribed with the rest on the next
   * activation.
   */
  public Handshake onStage(SignalReceiver sr)
  {
    /*
    Speichere SignalReceiver in dieser Stage. Ist die Stage aktiv, wird er
    sofort beim Dispatcher angeschlossen.
    */
    _srList.add(sr);
    if(_active)
    {
      if(!_dispatcher.subscribe(sr).value())
      {
        return new FAILED("Stage.onStage(): Konnte neuen SignalReceiver nicht anschliessen");
      }
    }
    return new OK("Stage.onStage()");
  }
  
  /**
   * Unsubscribes in list order and stops at the first failure, leaving the stage marked active.
   */
  public Handshake deActivate()
  {
    for(int i = 0; i<_srList.size(); i++)
    {
      if (!_dispatcher.unsubscribe(_srList.get(i)).value())
      {
        return new FAILED("Stage.deActivate(): konnte einen SignalReceiver nicht anschliessen");
      }
    }
    _active = false; 
    return new OK("Stage.deActivate()");
  }
  
  
  /**
   * Subscribes in list order and stops at the first failure, leaving the stage marked inactive.
   */
  public Handshake activate()
  {
    for(int i = 0; i<_srList.size(); i++)
    {
      if (!_dispatcher.subscribe(_srList.get(i)).value())
      {
        return new FAILED("Stage.deActivate(): konnte einen SignalReceiver nicht abdocken");
      }
    }
    
    _active = true; 
    return new OK("Stage.activate()");
  }
  
 

 
}

/*
Stage Controller handelt die Stage.activate() und deActivate Befehle ab. 
*/

class StageController
{
  /**
   * Keeps a fixed number of stages of which at most one is current, and switches between them.
   */
  Stage[] _stage; 
  
  int _nStages; 
  
  /**
   * -1 while no stage is current.
   */
  int _currentStage = -1;
  
  StageController(int nStages, SignalDispatcher gDispatcher)
  {
    _stage = new Stage[nStages];
    _nStages = nStages; 
    for(int i = 0; i<_nStages; i++)
    {
      _stage[i] = new Stage(gDispatcher);
    }
  }
  
  /**
   * Closes the current stage, then opens stage i; if closing did not clear the current index, it
   * fails without opening.
   */
  public Handshake setStageActive(int i)
  {
    if(_currentStage!=-1)
    { 
      _doCloseStage(_currentStage); 
    }
      
    if(_currentStage!=-1)
    {
      return new FAILED("StageController.setStage(): Could not stop Stage "+str(_currentStage));
    }
    
    return _doOpenStage(i); 
        
  }
  
  /**
   * Out-of-range indexes are reported and leave the current stage unchanged.
   */
  private void _doCloseStage(int i)
  {

    if(i<0)
    { 
      error.put("StageController._closeStage(): i ist <0");
      return;
    }
    if( i>=_nStages)
    {
      error.put("StageController._closeStage(): Stage +"+str(i)+" kann nicht geschlossen werden, es gibt nur "+str(_nStages)+" stages");
      return; 
    }
    
    _stage[i].deActivate().ensure(); 
    _currentStage = -1; 
  }
  
  /**
   * The stage becomes current only when its activation handshake did not fail.
   */
  private Handshake _doOpenStage(int i)
  {
    if(i<0)
    { 
      return new FAILED("StageController._openStage(): i ist <0");
    }
    if( i>=_nStages)
    {
      return new FAILED("StageController._openStage(): Stage +"+str(i)+" kann nicht geoeffnet werden, es gibt nur "+str(_nStages)+" stages"); 
    }
    
    Handshake hs =  _stage[i].activate(); 
    if(!hs._failedHandshake)
    {
      _currentStage = i; 
    }
  
    return hs; 
  }
  
  /**
   * Adds the receiver to the current stage; fails when no stage is current.
   */
  public Handshake onStage(SignalReceiver sr)
  {
    if(_currentStage==-1)
    {
      return new FAILED("StageController.onStage(): Keine Stage ausgew\u00e4hlt");
    }
    
    return _stage[_currentStage].onStage(sr);
  }
}

/**
 * Forwards tic, render and both mouse events to a SubGridHolder and answers true.
 */
class SubGridHolderSignalReceiver extends SignalReceiver
{
  
  SubGridHolder _receiver = null;
  
   SubGridHolderSignalReceiver(SubGridHolder receiver)
  {
   super("SubgridHolderSignalReceiver");
    _receiver = receiver; 
  }
  
    public ResponseBool _tic(SignalDispatcher siDi)
  {
    _receiver.tic();
    return new ResponseBool(true);
  }
  
  /**
   * Answers a plain false; the holder's receiver is not subscribed to keys, so this is not
   * dispatched.
   */
  public ResponseBool _key(char k, SignalDispatcher siDi)
  {
    return new ResponseBool(false); 
  }
  
  
  public ResponseBool _render(SignalDispatcher siDi)
  {
    _receiver.render(); 
    
    return new ResponseBool(true);
  }
  
    
  public ResponseBool _mouseDown(SignalDispatcher siDi)
  {
    _receiver.mouseDown();
    return new ResponseBool(true);
  }
  
  
  public ResponseBool _mouseUp(SignalDispatcher siDi)
  {
    _receiver.mouseUp(); 
    return new ResponseBool(true);
  }
  
}

/**
 * Owns ten GridBox and GraphTable pairs, keeps one active, passes input only to it and snaps moved
 * nodes onto nodes of other subgrids.
 */
class SubGridHolder extends OnOffable{

  GraphTable[] table;  

  GridBox[] grid; 

  int nGrids = 10; 
  /**
   * Index of the active subgrid, or -1 before the first selection.
   */
  int iCursor = -1;

  /**
   * The node placement switch, enabled only while a subgrid is active.
   */
  OnOffRemoteSwitch _mySwitch; 


  /**
   * All grids share the rectangle (x,y,b,h); all tables sit 50 pixels right of it, so with
   * (100,100,800,600) the tables start at x 950.
   */
  SubGridHolder(int x, int y, int b, int h)
  {
    super("SubGridHolder");
    grid = new GridBox[nGrids];
    table = new GraphTable[nGrids];

    for (int i =0; i<nGrids; i++)
    {
      table[i] = new GraphTable(x+b+50, y, 200,200); 
      table[i].setColor(100,100,100,255);
      grid[i] = new GridBox(x,y,b,h,table[i]);
      grid[i].setName("GridBox"+str(i)); 
      grid[i].setColor(100,100,100,255); 
      // Each grid delivers its own index as the message, so msg(String, Subject) knows which grid
      // moved a node.
      grid[i].subscribe(str(i), this);

    }
  }
  
  public void setAutoDisable(OnOffRemoteSwitch oors)
  {
    _mySwitch = oors; 
  }
  
  public SubGridHolderSignalReceiver makeSignalReceiver()
  {
   return new SubGridHolderSignalReceiver(this); 
  } 

  /**
   * Needs an active subgrid.
   */
  public void setStrassenBreite(int b)
  {
    table[iCursor].setStrassenBreite(b);
  }

  public int getStrassenBreite()
  {

    return table[iCursor].getStrassenBreite();
  }


  public int nGrids()
  {
    return nGrids;
  }

  /**
   * Valid indexes run from 0 to nGrids-1.
   */
  public boolean assertIndex(int i)
  {

    if(i<0)
    { 
      error.put("SubGrid.assertIndex(): i<0");
      return false; 
    }

    if(i>nGrids-1)
    {
      error.put("SubGrid.assertIndex(): i too big");
      return false; 
    } 
    return true;
  }


  public GraphTable getGraphTable(int i)
  {
    if(!assertIndex(i))
    {
      return null; 
    }
    return table[i];
  }

  public GridBox getGridBox(int i)
  {
    if(!assertIndex(i))
    {
      return null; 
    }

    return grid[i];
  }


  public void _activeGridIs(int i)
  {


    if(i<0)
    {
      error.put("Subgrid;index is less than zero");
      return;
    }
    if(i>9)
    {
      error.put("Subgrid;index is too big");
      return;
    }

    if(i==iCursor)
    {
      return;
    }

    grid[iCursor].lowLight();
    iCursor = i; 
    grid[iCursor].highLight();
  }


  /**
   * Looks for a node of another subgrid under the last moved or made node of grid i and, if found,
   * makes the two share a position.
   */
  protected void _trySnap(int i)
  {
    GridBox sender = grid[i]; 
    int lastMoved = sender.lastMovedOrMade(); 

    if(lastMoved <0)
    {
      error.put("Subgrid._trySnap(): Cannot get moved Node of sender:"+sender.instanceName());
      return; 
    }

    ConnectionFlag node = sender.getNode(lastMoved); 
    PVector loc = node.loc(); 

    PVector snap = _findSnap(loc); 

    if(snap==null)
    {
      return; 
    }
    sender.snapTo(snap); 
  }

  /**
   * Skips the active subgrid and returns the first hit among the others, or null.
   */
  protected PVector _findSnap(PVector loc)
  { 
    PVector snap; 
    for(int i = 0; i<nGrids; i++)
    {


      if(i==iCursor)
      { 
        continue;
      }


      snap = grid[i].findSnap(loc);  

      if( snap!=null ){
        return snap; 
      }
    }

    return null;
  }

  /**
   * Switching while placement runs stops it on the old subgrid and restarts it on the new one; the
   * node switch is enabled exactly when a subgrid is active.
   */
  private ResponseBool _gridWechselTo(int newIndex){

    int myFlag = 0; 

    if(iCursor > -1)
    {
      if (iCursor == newIndex)
      {
        return new ResponseBool(true, "Subgridholder._gridWechselTo.1");
      }
      if(grid[iCursor].isStarted())
      { 
        if(!stop().value()){
          return new FailedBool("SubGridHolder._gridWechselTo(): Konnte altes Grid nicht stoppen");
        }
        myFlag = 1; 
      }
    }


    iCursor = newIndex;
    
    if(iCursor==-1)
    {
      _mySwitch.disable();
    }
    else
    {
      _mySwitch.enable();
    }
    
    if(myFlag==1)
    {

      if(!start().value())
      {
        return new FailedBool("SubgridHolder._gridwechselTo("+ str(newIndex)+ " konnte neues Grid nicht starten, nachdem altes Grid gestoppt wurde"); 
      }

      return new ResponseBool(true, "Subgridholder._gridWechselTo.2");
    }


    return new ResponseBool(true, "Subgridholder._gridWechselTo.3");
  }

  /**
   * Accepts the digits 0 to 9 as subgrid indexes; other values are reported and give -1.
   */
  private int _messageIsIndex(String m)
  {
    int index = parseInt(m);
    if(index<0)
    {
      error.put(instanceName()+".msg(): cannot interprete message: "+m); 
      return -1;
    }
    
    
    if(index>9)
    {
      error.put(instanceName()+".msg(): cannot interprete message: "+m);
      return -1;  
    }
    
    return index; 
  }
  
  
  
  /**
   * Message from the subgrid menu: selects the subgrid whose index the string holds; selecting the
   * active one succeeds at once.
   */
  public ResponseBool msg(String m)
  {
    
    int index = _messageIsIndex(m); 
    if(index<0)
    {
      return new FailedBool("SubGridholder.msg(): Kann msg nicht interpretieren:"+m);
    }
    
    if(index == iCursor)
    {
      return new ResponseBool(true);    
    }
    
    return _gridWechselTo(index);
  }
  
    
  /**
   * Notification from a grid after a drag: tries to snap that grid's last moved node.
   */
  public void msg(String m, Subject from)
  {
    
    
    int index = _messageIsIndex(m);
    if(index<0)
    {
      error.put("SubGridholder.msg(): Kann msg nicht interpretieren:"+m);
      return; 
    }
    
    
    if(grid[index].lastMovedOrMade()>-1)
    {
      _trySnap(index);
    } 
    
    
    
  }
  
  
  /**
   * Needs an active subgrid; starts placement there and makes the first new node stay unlinked
   * from the previous one.
   */
  public ResponseBool start()
  {

    if(iCursor==-1)
    {
      String  retstring = "Subgridholder.start() haette nicht gerufen werden duerfen - RemoteSwitch setNode 'n' sollte disabled sein";
        
      if(_mySwitch.isEnabled())
      {
       retstring = retstring+"RemoteSwitch ist aber enabled"; 
      }
      
      return new FailedBool(retstring);
    }

    if(!grid[iCursor].startMakePoints())
    {
      return new FailedBool("Subgridholder konnte start() nicht an aktive Gridbox "+str(iCursor)+" weiterleiten");
    }

    // Without this, the first node of a new placement session would be linked to the last node of
    // the previous one.
    table[iCursor].autoConnectOff(); 

    return new ResponseBool(true); 
  }
  /**
   * Stops placement on the active subgrid.
   */
  public ResponseBool stop()
  { 
    if(!grid[iCursor].stopMakePoints().value())
    {
      return new ResponseBool(false);
    }
    return new ResponseBool(true);
  }

  /**
   * Ticks only the active pair, so only its nodes follow the mouse.
   */
  public void tic()
  {
    if(iCursor==-1)
    {
      return;
    }
    grid[iCursor].tic();   
    table[iCursor].tic();
  }

  /**
   * Draws the nodes of all subgrids and the link arrows of all tables, white for the active one
   * and grey for the rest, then the matrix of the active table only.
   */
  public void render()
  { 
    for(int i = 0; i < nGrids; i++)
    {

      grid[i].render();
      if(i==iCursor){
        stroke(255, 255, 255);
      }
      else{
        stroke(180,180,180);
      }
      table[i].renderConnections();
    }

    if(iCursor==-1)
    {
      return;
    }
    table[iCursor].render();
  }




  /**
   * Presses go only to the active grid.
   */
  public void mouseDown()
  {
    if(iCursor==-1)
    {
      return;
    }
    grid[iCursor].mouseDown();
  }

  /**
   * The grid releases first, which may already snap through its notification; the second check
   * snaps newly made nodes, which notify nobody; then the table handles clicks on its flags.
   */
  public void mouseUp()
  {
    if(iCursor==-1)
    {
      return;
    } 
    grid[iCursor].mouseUp(); 

    if(grid[iCursor].lastMovedOrMade()>-1)
    {
      _trySnap(iCursor);
    } 

    table[iCursor].mouseUp();
  }
}
/**
 * Keeps up to ten subscribers, each with its own message string, and sends each its string on
 * deliver.
 */
class Subject 
{

  int nSubscribed = 0;
  int nSubscribedMax = 10; 

  Subscriber[] myObservers; 
  String[] obsMsg; 

  String _name; 

  Subject(String n)
  {
    _name = n; 
    myObservers = new Subscriber[nSubscribedMax];
    obsMsg = new String[nSubscribedMax];
  }

  public String instanceName()
  {
    return _name; 
  }
 
  /**
   * Null subscribers and subscribers beyond ten are reported and ignored; duplicates are kept.
   */
  public void subscribe(String msg, Subscriber obs)
  { 

    if(obs==null)
    {
      error.put("Subject.subscribe(): Observer ist null");
      return;
    }

    if(nSubscribed==nSubscribedMax)
    {
      error.put("zuviele Subscriber");
      return;
    }
    
    
    obsMsg[nSubscribed]=msg;
    myObservers[nSubscribed]=obs; 
    nSubscribed++;
  }

  /**
   * Calls subscribers in subscription order, passing their message and this subject.
   */
  public void deliver()
  {
    for(int i=0; i<nSubscribed; i++)
    {
      myObservers[i].msg(obsMsg[i], this);
       

    }
  }
}


/**
 * Receiver of Subject notifications; subclasses override msg, and the base reports any message it
 * gets.
 */
class Subscriber extends Subject
{

  String _name; 

  Subscriber(String n)
  {
    super("Subscriber."+n);
    _name = "Subsciber "+n;
  }


  /*
  Syntax: Nachricht plus Subjekt, das sie ausgeliefert hat.
   */
  public void msg(String s, Subject base)
  {
    error.put(_name+":Ableitung muss Subscriber.msg ueberschreiben, msg: "+s);
  }
}



/**
 * Base for drawn objects: a colour, an own shift added to globalShift, and helpers that draw
 * through the screen transform.
 */
class Visible extends Subscriber
{
  int myColor; 
  /**
   * Per-object offset added to globalShift before drawing.
   */
  PVector _shift; /*hier kommt ein Visueller Shift rein */
  PVector _effectiveShift; 
  /**
   * Unique number from gnk, compared by isEqual and _isOidNeighbour.
   */
  int _oid; /* zur Bestimmung der Nachbarn-Kurven */

  Visible(String name)
  {
    super(name);
    myColor = color(255, 255, 255);
    _shift = new PVector(0, 0); 
    _effectiveShift = new PVector(0, 0);
    _oid = gnk.abreissen();
  }

  public void setShift(float x, float y)
  {
    _shift = new PVector(x, y);
  }

  /**
   * Recomputed before each draw, so changes to globalShift take effect at once.
   */
  protected void _calcEffectiveShift()
  {
    _effectiveShift = new PVector(_shift.x, _shift.y);
    _effectiveShift.add(globalShift);
  }

  public void setColor(int r, int g, int b, int a)
  { 
    myColor = color(r, g, b, a);
  }
  /**
   * Draws a line between two points after applying scale and shift.
   */
  protected void _renderline(PVector i, PVector j) 
  {
    _calcEffectiveShift();
    float x  = _screenx(i.x);
    float x1 = _screenx(j.x);
    float y  = _screeny(i.y);
    float y1 = _screeny(j.y);
    line(x, y, x1, y1);
  }

  /**
   * Applies only the shift, not the scale, to the centre and radius.
   */
  protected void _renderCircle(float x, float y, float r)
  {
    _calcEffectiveShift();
    float x0 = x+_effectiveShift.x; 
    float y0 = y+_effectiveShift.y; 
    ellipse(x0, y0, r, r);
  }

  protected void _renderCircle(PVector p, float r)
  {
    _renderCircle(p.x, p.y, r);
  }

  protected void _renderLabel(String txt, float x, float y)
  {
    _calcEffectiveShift();
    fill(255, 255, 255); 
    float dx = _screenx(x);
    float dy = _screeny(y);
    text(txt, dx, dy);
  }

  public void _renderQuad(PVector p0, PVector p1, PVector p2, PVector p3)
  { 
    _calcEffectiveShift();
    float x0, y0, x1, y1, x2, y2, x3, y3;

    x0 = _screenx(p0.x);
    y0 = _screeny(p0.y);
    x1 = _screenx(p1.x);
    y1 = _screeny(p1.y);
    x2 = _screenx(p2.x);
    y2 = _screeny(p2.y);
    x3 = _screenx(p3.x);
    y3 = _screeny(p3.y);

    quad(x0, y0, x1, y1, x2, y2, x3, y3);
  }


  /**
   * Equal when both carry the same number, regardless of position.
   */
  public Boolean isEqual(Visible vis)
  {
    if (_oid == vis._oid)
    {
      return true;
    }

    return false;
  }

  /**
   * Draws a curve from c0 to d1 with d0 and c1 as control points, 3 pixels wide, restoring a
   * 1-pixel stroke afterwards.
   */
  protected void _renderBezier(PVector d0, PVector c0, PVector d1, PVector c1)
  {
    strokeWeight(3.0f);
    _calcEffectiveShift(); 
    float x0, y0, x1, y1, x2, y2, x3, y3;

    x0 = _screenx(d0.x);
    y0 = _screeny(d0.y); 
    x1 = _screenx(c0.x);
    y1 = _screeny(c0.y);
    x2 = _screenx(d1.x);
    y2 = _screeny(d1.y);
    x3 = _screenx(c1.x);
    y3 = _screeny(c1.y);

    bezier(x1, y1, x0, y0, x3, y3, x2, y2);
    strokeWeight(1.0f);
  }

  /**
   * Neighbours are objects whose numbers differ by exactly one.
   */
  protected Boolean _isOidNeighbour(Visible vis)
  {
    if (abs(_oid-vis._oid)==1)
    {
      return true;
    }
    return false;
  }

  protected void _renderText(String s, float x, float y)
  {
    _calcEffectiveShift();
    float sx = _screenx(x);
    float sy = _screeny(y);
    text(s, sx, sy);
  }

  /**
   * Scale then shift: with scale 1 and shift 5, x 10 becomes 15.
   */
  protected float _screenx(float x)
  {
    return x*gVisualScale+_effectiveShift.x;
  }

  protected float _screeny(float y)
  {  
    return y*gVisualScale+_effectiveShift.y;
  }
}


/**
 * Starts the sketch class by name, passing on any command line arguments.
 */
static public void main(String[] passedArgs)
{
  String[] appletArgs = new String[] { "GridTopolMaker53" };
  if (passedArgs != null)
  {
    PApplet.main(concat(appletArgs, passedArgs));
  }
  else
  {
    PApplet.main(appletArgs);
  }
}
}
