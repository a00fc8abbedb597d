/*
 * Reads a street grid from ./data/Streets.grid, turns every directed node-to-node connection into
 * a lane strip, rounds each lane's end into the next lane with corner curves, builds road,
 * sidewalk, pole and building-lot meshes and writes them to a VRML file. setup creates the shared
 * helpers and the error list, and reset then builds the handshake registry, the signal dispatcher,
 * a single stage and the GridHolder, which loads and links the whole grid when it is constructed.
 * Each frame draw ticks and draws the GridHolder, then the dispatcher renders the subscribed
 * receivers such as the menu, and the error list is drawn last. Keys and clicks reach a ModeMenu
 * whose items start switches for solve, mesh, lots, zoom, export and reset. Lots and meshes appear
 * only after solve has built the corner curves. Every ResponseBool or other Handshake registers
 * itself globally when created and is removed when its value is read or ensure is called.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;

/**
 * Sketch class; every other class is an inner class so it can call the Processing drawing
 * functions directly and share the globals declared here.
 */
public class StreetPolygonizer55  extends PApplet {

  PFont font;
  /**
   * Global error list; Visible's constructor returns before setting its shift and id while this is
   * still null, so setup creates it before reset builds any drawable.
   */
  Error error;

  
  /**
   * Every Handshake registers itself here in its constructor, so this must exist before the first
   * ResponseBool is created; reset replaces it with an empty registry.
   */
  HandshakeRegistry globalHandshakeRegistry;
  /**
   * Central event fan-out; mouse, key and render events reach the menu and the hotkey overlay only
   * through this object.
   */
  SignalDispatcher gSignalDispatcher;
  
 
 /**
  * Axis-aligned rectangle given by top-left corner x,y and size b,h; calc derives the cached edges
  * and corners that the hit tests use.
  */
 class Box  extends Visible  {
   /**
    * bh and hh hold half of b and h; they are computed from the constructor's arguments and feed
    * mittelpunkt.
    */
   protected float x,y,b,h,bh,hh,oldx,oldy;
   /**
    * Cached left, right, top and bottom edges in y-down screen orientation; they stay valid only
    * while calc runs after each change to x, y, b or h.
    */
   protected float xl,xr,yo,yu;
   /**
    * Corners in the order top-left, top-right, bottom-right, bottom-left; overlaps tests these
    * four points against the other box.
    */
   private PVector[] ecken;
   
   /**
    * Stays -1 until setName assigns a number.
    */
   int name=-1;

   @Override
   public Box clone() {
       return new Box(this);
   }
   
   /**
    * The copy builds its own corner array and recomputes it, so growing the copy in touches never
    * moves the corners of the original box.
    */
   Box(Box that) {
       super(that.instanceName());
     this.x=that.x;
     this.y=that.y;
     this.b=that.b;
     this.h=that.h;
     this.bh=that.bh;
     this.hh=that.hh;
     this.oldx=that.oldx;
     this.oldy=that.oldy;
     this.ecken=new PVector[4];
     this.name=that.name;
     this.calc();
   }

   Box(float xx,float yy,float bb,float hh,String name)  {
       super(name);
     this.x=xx;  // linke obere Ecke
     this.y=yy;
     this.b=bb;
     this.h=hh;
     this.bh=b/2.0f;
     this.hh=h/2.0f;
     this.oldx=x;
     this.oldy=y;
    this.ecken=new PVector[4];
    this.calc();
   }

    /**
     * Base boxes have no per-frame behaviour; calling tic on one records an error so a missing
     * override shows on screen.
     */
    public void tic() {
      error.put("overwrite box.tick()");
    }

   public void render() {
     strokeWeight(1.0f);
     fill(myColor);
     stroke(myColor);
     rect(x,y,b,h);
   }
   public void setName(int n) {
       this.name=n;
   }
   public int name() {
    return this.name;
    }

   public float links() {    return this.xl;   }
   public float rechts()  {    return this.xr; }
   public float oben() {  return this.yo; }
   public float unten()      {        return this.yu;    }
   public float breite() {    return this.b;    }
   public float hoehe() {   return this.h;   }
   /**
    * Pushes every side outward by amount; a 20 by 20 box at (10,10) grown by 2 becomes a 24 by 24
    * box at (8,8).
    */
   public void grow(float amount) {
       this.x=this.x-amount;
       this.b=this.b+2.0f*amount;
       this.y=this.y-amount;
       this.h=this.h+2.0f*amount;
       this.calc();
   }

   /**
    * Must follow any change to position or size, because every edge accessor and hit test reads
    * these cached values rather than x, y, b and h.
    */
   protected void calc() {
     this.xl=x;
     this.xr=x+b;
     this.yo=y;
     this.yu=y+h;
     this.ecken[0]=new PVector(this.xl,this.yo);
     this.ecken[1]=new PVector(this.xr,this.yo);
     this.ecken[2]=new PVector(this.xr,this.yu);
     this.ecken[3]=new PVector(this.xl,this.yu);
   }

   public PVector location() {
    return new PVector(xl,yo);
    }

   public PVector oldLocation() {
    return new PVector(oldx,oldy);
    }
   /**
    * xl plus half the width and yu minus half the height give the centre of the box.
    */
   public PVector mittelpunkt()  {    return new PVector(xl+bh,yu-hh);  }
    public PVector oldMittelpunkt()  {    return new PVector(oldx+bh,oldy-hh);    }

   /**
    * Records the previous location, moves the top-left corner to p, refreshes the cache and then
    * calls the iMoved hook for subclasses.
    */
   public void moveHere(PVector p)  {   oldx=xl; oldy=yu;  x=p.x;y=p.y;   calc();  iMoved(); }
      public void iMoved() {      }

   /**
    * True when a corner of either box lies inside the other; both directions are tested because a
    * small box inside a large one has no large-box corner inside it.
    */
   public boolean overlaps(Box b) {
    if (isInside(b.ecken,4)) return true;  // Ecken von Box b liegen in dieser Box
    if (b.isInside(ecken,4)) return true;  // Eigene Ecken liegen in Box b
    return false;
   }

   /**
    * Only the first n entries of punkte are tested; a single point inside with the 0.1 margin is
    * enough.
    */
   public boolean isInside(PVector[] punkte,int n) {
    for(int i=0;i<n;i++) {
      if (isInside(punkte[i],0.1f)) return true;
    }
    return false;
   }

     public boolean isMouseInside() {
    return isInside(mouseX,mouseY);
   }

    /**
     * Uses the raw x, y, b, h with inclusive bounds, so a point exactly on an edge counts as
     * inside.
     */
    public boolean isInside(float p_x,float p_y) {
         if (x>p_x) return false;
              if (x+b<p_x) return false;
              if (y > p_y) return false;
              if (y+h < p_y) return false;
              return true;
   }

   /**
    * A copy grown by 2*eps on every side is tested with margin eps, so the point may lie up to eps
    * outside the original; for a box spanning x 0..10 and eps 1, p.x from -1 to 11 passes.
    */
   public boolean touches(PVector test, float eps)   {
     Box tempBox=new Box(this);
     // Erweitere um das doppelte von eps
     tempBox.grow(2.0f*eps);
     return tempBox.isInside(test,eps);
   }

   /**
    * The point must lie at least l inside every cached edge, so with l = 0.1 a point lying exactly
    * on an edge is rejected.
    */
   protected boolean isInside(PVector p, float l){
              if (p.x-l< xl) return false;
              if (p.x+l> xr) return false;
              if (p.y-l< yo) return false;
              if (p.y+l> yu) return false;
              return true;
   }

 }// class_Box

 /**
  * Label text size in pixels; its half is used to centre circle labels vertically.
  */
 int textHeight=18;
 int halfTextHeight = textHeight/2;

GridHolder gridholder;

/**
 * Screen offset in pixels added to every Visible's own shift; the arrow keys and the zoom switches
 * change it.
 */
PVector globalShift;
/**
 * Scale applied to world coordinates before the shift; bigger and smaller change it in steps of
 * 0.2.
 */
float gVisualScale=1.0f;
/**
 * Pixels per centimetre from the grid file's scale line; it stays -1 until that line is read, so
 * every cm-to-pixel conversion must run after _einlesenMassStab.
 */
float gPixelProCm=-1.0f;

/**
 * Shared counter that hands out increasing ids to every Visible and SignalReceiver.
 */
Nummernkasten gnk;

 StageController gStage;

 PVHelper pvh;
 CutHelper cutHelper;

 /**
  * gnk, pvh and cutHelper are created before reset because constructing the GridHolder already
  * needs ids, vector helpers and intersection tests.
  */
 public void setup() {
    
  size(1200,800);
  // Alpha runs from 0 to 100 in this sketch while red, green and blue run from 0 to 255.
  colorMode(RGB,255.0f,255.0f,255.0f,100.0f);
  smooth();
  // With RADIUS mode the r passed to _renderCircle is a radius, not a diameter.
  ellipseMode(RADIUS);
  font = loadFont("Chalkboard-48.vlw");
  textFont(font);
  textSize(textHeight);
  gnk= new Nummernkasten();
  pvh= new PVHelper();
  cutHelper = new CutHelper();

  globalShift = new PVector(0,0);
  error=new Error();


 
  reset();

 } // setup

 /**
  * Rebuilds registry, dispatcher, stage controller and grid from scratch; it runs from setup and
  * again from the "new" menu item.
  */
 public void reset() {
    globalHandshakeRegistry=new HandshakeRegistry();
  gSignalDispatcher = new SignalDispatcher();
  // A controller with one stage, which installStage0 opens as stage 0.
  gStage = new StageController(1,gSignalDispatcher);

  gridholder=new GridHolder(100,100,800,600);
  GridHolderSignalReceiver gridSR=gridholder.makeSignalReceiver();
  gridSR.receiveTic();
  gridSR.receiveRender();

  // The menu is built after the GridHolder because its switches hold a reference to it.
  installStage0();
 }

 /**
  * Tic runs before drawing so the frame shows the latest lot reduction; the dispatcher renders
  * after the grid so the menu lies on top, and the error text is drawn last.
  */
 public void draw() {
   gridholder.tic();
  drawBackground();
  gridholder.render();
  gSignalDispatcher.dispatchRender();
  error.render();

 } // draw

   /**
    * Each add(char,label) creates a menu item and the following add(Remote) attaches that item's
    * switch, so the two calls must stay in pairs; popout gives the preceding item a lifetime in
    * frames after which it switches itself off.
    */
   public void installStage0() {
        ModeMenu menuPoly;
        ModeMenuSignalReceiver menuPolySR;

        menuPoly = new ModeMenu("menuPoly");


        menuPolySR = menuPoly.makeSignalReceiver();
        menuPolySR.receiveRender();
        menuPolySR.receiveMouseUp();
        menuPolySR.receiveKey();

        menuPoly.add('s',"splines");
        menuPoly.add(gridholder.makeSolveSwitch());

        menuPoly.add('m',"Mesh");
        menuPoly.add(gridholder.makeMeshSwitch());

        menuPoly.add('l',"Lots");
        menuPoly.add(gridholder.makeLotsSwitch());

        menuPoly.add('+',"bigger");
        menuPoly.add(gridholder.makeBiggerSwitch());
        // With a lifetime of one frame the item turns off almost immediately, so the same key can
        // enlarge the view again.
        menuPoly.popout(1);

        menuPoly.add('-',"smaller");
        menuPoly.add(gridholder.makeSmallerSwitch());
        menuPoly.popout(1);

        menuPoly.add('e',"export");
        menuPoly.add(new ExportSwitch());
        menuPoly.popout(25);

        menuPoly.add('n',"new");
        menuPoly.add(new NewSwitch());
        menuPoly.popout(25);

        // The stage is activated before the menu receiver is put on it, so onStage subscribes the
        // receiver to the dispatcher at once; ensure checks each handshake and removes it from the
        // registry.
        gStage.setStageActive(0).ensure();
        gStage.onStage(menuPolySR).ensure();
        menuPoly.finish();
   }


   /**
    * Menu switch whose start rebuilds everything through reset; stopping it only reports success.
    */
   class NewSwitch extends OnOffRemoteSwitch {

        NewSwitch( ) {
            super("NewSwitch");
        }

        protected ResponseBool _doStop() {
            return new ResponseBool(true,"NewSwitch._doStop()");
        }

        protected ResponseBool _doStart() {
            reset();
            return new ResponseBool(true,"NewSwitch._doStart");
        }

   }

   /**
    * Menu switch whose start writes all meshes through exportMeshes.
    */
   class ExportSwitch extends OnOffRemoteSwitch {

        ExportSwitch( ) {
            super("ExportSwitch");
        }

        protected ResponseBool _doStop() {
            return new ResponseBool(true,"ExportSwitch._doStop()");
        }

        protected ResponseBool _doStart() {
            exportMeshes();
            return new ResponseBool(true,"ExportSwitch._doStart");
        }

   }

 /**
  * Clears to black and prints a fixed footer line near the bottom of the window.
  */
 public void drawBackground() {
     background(0);
     fill(200,200,200,100);
     text("Streetbuilder Postprocess Version 0.1 (c) 2014 Max Muster, http://www.streetstudio.example ",10,height-30);
 }//drawBackground

 public void mousePressed() {
     gSignalDispatcher.dispatchMouseDown();
 }

   public void mouseReleased() {
     gSignalDispatcher.dispatchMouseUp();

 }

 /**
  * Arrow keys pan the view by 100 pixels and are not passed on; every other key, including other
  * coded keys, goes to the dispatcher.
  */
 public void keyPressed() {
  if (key==CODED) {
   if(keyCode == UP) {
     globalShift.y-=100;
     return;
   } else    if(keyCode == DOWN) {
     globalShift.y+=100;
     return;
   } else   if(keyCode == LEFT) {
     globalShift.x-=100;
     return;
   } else   if(keyCode == RIGHT) {
     globalShift.x+=100;
     return;
   }
  }
  gSignalDispatcher.dispatchKey(key);

 } // keypressed

 /**
  * Writes four groups in the order streets, BG, LOT and POPA, each opened with startParent and
  * closed with finishParent; null meshes are skipped, so before solve and mesh the street and BG
  * groups are written empty.
  */
 public void exportMeshes() {

  MeshExporter meshExp;

  // The exporter keeps all output lines in memory until finishAll saves them.
  meshExp= new MeshExporter("streets.vrml");

  int i;
  Mesh mStreets,mBGStreets,mLots,mPopa;

  int n=gridholder.nMeshesStrassen();
  meshExp.startParent("streets",n);
  for(i=0;i<n; i++) {
      mStreets=gridholder.getStrassenMesh(i);
      if (mStreets!=null) meshExp.exportMesh("street"+str(i),mStreets);
  }
  meshExp.finishParent();

  n=gridholder.nMeshesBG();
   meshExp.startParent("BG",n);
   for(i=0;i<n; i++) {
      mBGStreets=gridholder.getBGMesh(i);
      if (mBGStreets!=null) meshExp.exportMesh("BG"+str(i),mBGStreets);
  }
  meshExp.finishParent();

  n=gridholder.nMeshesLots();
   meshExp.startParent("LOT",n);
   for(i=0;i<n; i++) {
      mLots=gridholder.getLotMesh(i);
      if (mLots!=null) meshExp.exportMesh("lot"+str(i),mLots);
  }
  meshExp.finishParent();

  n=gridholder.nMeshesPopa();
   meshExp.startParent("POPA",n);
   for(i=0;i<n; i++) {
      mPopa=gridholder.getPopaMesh(i);
      if (mPopa!=null) meshExp.exportMesh("popa"+str(i),mPopa);
  }
  meshExp.finishParent();

  meshExp.finishAll();
 } // exportMeshes

  /**
   * Corner curve between two lanes: p1, p2, cp1 and cp2 are its four defining points and edge is
   * the lane corner it bends around; subclasses supply the sampling.
   */
  class BahnKurve  extends Visible{
    /**
     * Number of samples used by sample() and by the meshers; CurveFactory passes 9.
     */
    int nrendersamples=10;
    PVector cp1,cp2,p1,p2,edge;


    BahnKurve(int nSamples,String name) {
        super(name);
        this.nrendersamples=nSamples;
    }

    public PVector getP1()  { return new PVector(p1.x,p1.y); }
    public PVector getP2()  { return new PVector(p2.x,p2.y); }
    public PVector getcp1() { return new PVector(cp1.x,cp1.y); }
    public PVector getcp2() { return new PVector(cp2.x,cp2.y); }

    public int nSamples() { return nrendersamples; }


    public void setEdge(PVector v)   { edge=new PVector(v.x,v.y);    }
    /**
     * Compares how far this curve's cp2 lies from the corner with how far the other curve's cp1
     * lies from the same corner point; a larger own distance counts as overlap.
     */
    public Boolean overlaps(BahnKurve b) {
        // Diese Funktion vergleicht zwei Punkte, ob sie einander ueberlappen
        if (
            pvh.skalarePVectorDistanz(edge,cp2,"BahnKuve.overlaps()")>
            pvh.skalarePVectorDistanz(edge,b.cp1,"BahnKuve.overlaps()")
           ) return true;
           return false;

    }

    /**
     * Absolute difference of the same two distances; 30 and 20 pixels from the corner give 10.
     */
    public float overlapAmount(BahnKurve b) {
        // wie hoch ist die ueberluappungsdistanz
        float ownDistance;
        ownDistance=pvh.skalarePVectorDistanz(edge,cp2,"BahnKuve.overlapAmount()");

        float distance=pvh.skalarePVectorDistanz(edge,b.cp1,"BahnKuve.overlapAmount()");

        distance=distance-ownDistance;

        return abs(distance);

    }

    /**
     * Moves the stored end points in place, so the curve's next sample and render already use the
     * shortened shape.
     */
    public void reduce_p2cp2(float amount) {
        _doReduce(p2,cp2,amount);
    }

    public void reduce_p1cp1(float amount) {
        _doReduce(p1,cp1,amount);
    }

    /**
     * The control point moves half way toward the edge and the point by a further quarter of the
     * original offset; with edge (0,0), control (40,0) and point (20,0) the result is control
     * (20,0) and point (10,0).
     */
    public void _doReduce( PVector tgtPoint,  PVector tgtControl,float amount) {
        PVector _reduce;
        _reduce=pvh.PVectorClone(tgtControl,"Bahnkurve._doReduce");
        _reduce.sub(edge);
        _reduce.div(2.0f);
        tgtControl.sub(_reduce);

        _reduce.div(2.0f);
        tgtPoint.sub(_reduce);
    }

    public void setcp1(PVector p)   { cp1=new PVector(p.x,p.y); _pointIsSet(); }
    public void setcp2(PVector p)   { cp2=new PVector(p.x,p.y);_pointIsSet();       }
    public void setp1(PVector p)    { p1=new PVector(p.x,p.y);_pointIsSet();  }
    public void setp2(PVector p)    { p2=new PVector(p.x,p.y);_pointIsSet();      }

    /**
     * Hook run after every setter; BahnKurveLinear uses it to build its interpolators once enough
     * points are set.
     */
    protected void _pointIsSet() { }

    public PVector[] sample() {
      return _doSample(this.nrendersamples);
    }

    public PVector[] sample(int nsamples) {
      return _doSample(nsamples);
    }


    /**
     * Parameters run evenly from 0 to 1 inclusive, so both ends are sampled; nine samples give t =
     * 0, 0.125, up to 1.
     */
    private PVector[] _doSample(int nsamples) {
              float st,x,y;
              PVector[] sample;
              sample=new PVector[nsamples];

              for (int i=0;i<nsamples;i++) {
                st = (float)i/(nsamples-1);
                x = _curveSubSampleX(st);
                y = _curveSubSampleY(st);
                sample[i]=new PVector(x,y);
              }
        return sample;
    }

   /**
    * Base curves have no shape; these report an error and return 0 until a subclass overrides
    * them.
    */
   protected float _curveSubSampleX(float t) { error.put("Bahnkurve._curveSubSampleX: To be defined");  return 0.0f;  }

   protected float _curveSubSampleY(float t) { error.put("Bahnkurve._curveSubSampleY: To be defined");  return 0.0f; }


    public void render() {
        error.put("Bahnkurve._render(): to be defined");
    }

  }// BahnCurve

 /**
  * Piecewise linear corner: the first half of t runs from cp1 to edge and the second half from
  * edge to cp2.
  */
 class BahnKurveLinear extends BahnKurve {

  /**
   * Caches the last t so the X and Y calls for one sample interpolate only once; the first call
   * must come through _doInterpolation.
   */
  float _lastT=-1.0f;
  ILine _interpolator1,_interpolator2;
  PVector _interpolation;

  BahnKurveLinear(int n) {
      super(n,"BahnkurveLinear");
  }

    /**
     * t = i/samples stops one step short of 1, so the last dot lies just before cp2.
     */
    public void render() {
        float size = 1.5f;
        stroke(220,100,100,100);
        float samples = this.nrendersamples;
        float t,sx,sy;

        for (int i=0; i<this.nrendersamples; i++) {
          t=i/samples;

          sx=_curveSubSampleX(t);
          sy=_curveSubSampleY(t);
          _renderCircle(new PVector(sx,sy),size );
        }
    }


    /**
     * Each interpolator is created once, when its control point and edge both exist; CurveFactory
     * sets edge before the control points, so both are ready after setcp2.
     */
    protected void _pointIsSet() {
     _pointIsSet1();
     _pointIsSet2();
    }

    protected void _pointIsSet1() {
        if (_interpolator1!=null) return;
        if (this.cp1 == null) return;
        if (this.edge == null) return;
        _interpolator1 = new ILine(cp1,edge);
    }

    protected void _pointIsSet2() {
        if (_interpolator2!=null) return;
        if (this.cp2 == null) return;
        if (this.edge == null) return;
        _interpolator2 = new ILine(edge,cp2);
        return;
    }

   protected float _curveSubSampleX(float t) {
       if(_lastT == t) return _interpolation.x;
       _doInterpolation(t);
       return _interpolation.x;
   }

   protected float _curveSubSampleY(float t) {
       if(_lastT == t) return _interpolation.y;
       _doInterpolation(t);
       return _interpolation.y;
   }

   /**
    * Maps t to a percentage on one of the two lines; t = 0.25 gives 50 percent from cp1 to edge, t
    * = 0.75 gives 50 percent from edge to cp2 and t = 1 gives cp2.
    */
   private void _doInterpolation(float t) {
       if (t < 0.5f) {
           _interpolation =   _interpolator1.getPoint(200*t);
       } else {
           _interpolation = _interpolator2.getPoint(200*(t-0.5f));
       }
             _lastT = t;
   }


  }// BahnCurveLinear


   /**
    * Cubic Bézier with cp1 and cp2 as the anchors and p1 and p2 as the inner control points, so it
    * starts at cp1 and ends at cp2.
    */
   class BahnKurveBezier  extends BahnKurve {

    BahnKurveBezier(int n) {
        super(n,"BahnkurveBezier");
    }

   protected float _curveSubSampleX(float t) {
       return bezierPoint(cp1.x,p1.x,p2.x,cp2.x,t);
   }

   protected float _curveSubSampleY(float t) {

       return bezierPoint(cp1.y,p1.y,p2.y,cp2.y,t);
   }

    public void render() {
        stroke(200,200,200,100);
        _renderBezier(p1,cp1,cp2,p2);
        float size = 1.5f;

        _renderCircle(cp1,size);
        _renderCircle(cp2,size);
        _renderCircle(p1,size);
        _renderCircle(p2,size);

        size = 1.1f;
        PVector[] sP;

        sP=sample(nrendersamples);
        for (int i=0; i<this.nrendersamples; i++) {
          _renderCircle(sP[i],size);
        }
    }
  }// BahnkurveBezier



  /**
   * One lane strip from loc0 to loc1, widened by breite to its outer edge loc0b to loc1b; after
   * setNext and solve it builds three corner curves toward the next lane and from them the road
   * and sidewalk meshes.
   */
  class BahnVektor  extends Visible {
    int myColor;
   String label;
   /**
    * loc0b is loc0 plus the width vector; loc0BG is the sidewalk border between loc0b and loc0; a
    * Corrected value waits here until solve applies it.
    */
   PVector loc0,loc0BG,loc0b,loc0bCorrected;
   PVector loc1,loc1BG,loc1b,loc1bCorrected;
   PVector locCenter;
   PVector labelLoc;
   /**
    * laenge runs from loc0 to loc1; einheitsLaenge is the same direction scaled to length 1.
    */
   PVector laenge,einheitsLaenge;
   PVector halbeLaenge;
   PVector breite,halbeBreite;

   /**
    * bskalar is the strip width in pixels and lskalar its length.
    */
   float bskalar,lskalar;

   /**
    * Share of the width given to the sidewalk; solve places the sidewalk border at this fraction
    * between the outer edge and the lane line, and fahrBahnBreitePx returns the rest.
    */
   float anteilBG=0.5f;


   Pfeil fahrtrichtungsPfeil;

   /**
    * _next is the following lane chosen by findNeighbours, and _winkelNext is the signed angle to
    * it, computed in setNext.
    */
   BahnVektor _next;
   float _winkelNext;
   /**
    * Connection lines to the next lane are drawn only until solve turns them off.
    */
   Boolean _renderconnections=true;

   BahnKurve _curveRSite;

   BahnKurve _curveBuergersteigUnten;
   BahnKurve _curveBahnMitte;

  // CurveReference
   BahnKurve _previousCurveBahnMitte;
   /**
    * Set by the preceding lane's _makeCurve, so this lane's mesh can start exactly where the
    * previous corner curve ends.
    */
   BahnKurve _previousCurveBuergersteigUnten;
   BahnKurve _previousCurveR;
  //_CurveReference

   float _kurvenEinleitungsAbstand_cm=200.0f;
   /**
    * The 200 cm lead-in converted with gPixelProCm in the constructor; it stays -1 until then.
    */
   float _kurvenEinleitungsAbstandpx=-1.0f;

   // Einleitungsabstaende von den Punkten
   PVector _einleitungsAbstand;  // einleitungsAbstand von loc1b

// Curve Factory
  CurveFactory cfRightSite;
  /**
   * The three factories share the same point pattern around loc1b, loc1 and loc1BG.
   */
  CurveFactory cfLeftSite;
  CurveFactory cfBuergersteig;
// !CurveFactory

  // Fuer Debugging:
  PVector _cp1Linear,_cp2Linear;
  // !Debugging

    // Mesh
  Mesh _strassenMeshToNext;
  /**
   * Both meshes stay null until mesh() runs after solve.
   */
  Mesh _bgMeshToNext;
  // !Mesh

   int anteilProzentBuergersteig=50;

   /**
    * A lane marked with a pole gets a linear centre curve instead of a Bézier.
    */
   boolean _hasPole = false;
   Boolean _fillTransparent = false;


   /**
    * Order matters: _calcLaenge must run before the lead-in and the width vector are derived from
    * einheitsLaenge, and gPixelProCm must already hold the file's scale.
    */
   BahnVektor(String lab,float px0,float py0,float px1,float py1,float bs) {
     super("BahnVektor:"+lab);
     myColor=color(200,255,200);
     this._kurvenEinleitungsAbstandpx =
       this._kurvenEinleitungsAbstand_cm * gPixelProCm;
     this.label=lab;
     loc0=new PVector(px0,py0);
     this._calcLaenge(new PVector(px0,py0), new PVector(px1,py1));
     this._einleitungsAbstand=pvh.PVectorClone(this.einheitsLaenge,"BahnVektor._makeCurve()");
     this._einleitungsAbstand.mult(_kurvenEinleitungsAbstandpx);

     halbeLaenge=new PVector(laenge.x*0.5f,laenge.y*0.5f);
     loc1=new PVector(loc0.x,loc0.y);
     loc1.add(laenge);
     // Heading (1,0) with width 10 gives breite (0,10), which in y-down screen coordinates lies on
     // the right of the direction of travel.
     bskalar=bs; _makeQuerVektor();
     // The label sits in the middle of the strip, 4 pixels lower.
     labelLoc=new PVector(loc0.x,loc0.y+4.0f);
     labelLoc.add(halbeLaenge);
     labelLoc.add(halbeBreite);
     loc0b=new PVector(loc0.x,loc0.y);
     loc0b.add(breite);
     loc1b=new PVector(loc1.x,loc1.y);
     loc1b.add(breite);
     locCenter=new PVector(loc0.x,loc0.y);
     locCenter.add(halbeBreite);
     locCenter.add(halbeLaenge);



     _makeRichtungsPfeil();
     _next=null;
   }// BahnVektor

   public void setHasPole() {
     _hasPole=true;
   }

    public void setColor(int red,int green, int blue) {
     this.myColor=color(red,green,blue);
    }

    public void fillTransparent() {
      _fillTransparent=true;
    }
    public void noFillTransparent() {
      _fillTransparent=false;
    }
    public Mesh getStrassenMesh() {  return this._strassenMeshToNext;}
    public Mesh getBGMesh() { return this._bgMeshToNext; }

    /**
     * After overlap reduction the lead-in becomes loc1b minus the outer curve's p1; only curves
     * built afterwards, by this lane or by the previous one, use the new value.
     */
    protected void _neuMessungKurveneinleitung() {
      PVector p1;
      p1=_curveRSite.getP1();
      _einleitungsAbstand=pvh.PVectorClone(this.loc1b,"BahnVektor._neuMessungKurveneinleitung");
      _einleitungsAbstand.sub(p1);
    }

    /**
     * With width 10 and anteilBG 0.5 the carriageway is 5 pixels wide.
     */
    public float fahrBahnBreitePx() {
      return (1.0f-anteilBG)*this.bskalar;
    }

   protected void _calcLaenge(PVector v0, PVector v1) {
    laenge=new PVector(v1.x-v0.x,v1.y-v0.y);  // Richtungsvektor zum naechsten
    this.lskalar=sqrt(laenge.x*laenge.x+laenge.y*laenge.y);
    einheitsLaenge=pvh.PVectorClone(laenge,"BahnVektor._calcLaenge()"); einheitsLaenge.div(this.lskalar);

   }

   /**
    * The corrected outer end is applied only by solve; dropping the curves here forces them to be
    * rebuilt from the new point.
    */
   public void setCorrection1b(PVector p) {
      this.loc1bCorrected=p;
      this._curveRSite=null;
      this._curveBahnMitte=null;
   }

   public void setCorrection0b(PVector p) {
     this.loc0bCorrected=p;
     this._curveRSite=null;
     this._curveBahnMitte=null;
   }

   /**
    * Pending corrections are applied once and then cleared, so a second solve keeps the corrected
    * corners; the sidewalk border points are recomputed each time before the curves are rebuilt.
    */
   public void solve() {
     if (this.loc1bCorrected != null) {
      this.loc1b=this.loc1bCorrected;
     }
     if (this.loc0bCorrected !=null) {
      this.loc0b=this.loc0bCorrected;
     }
     this.loc1bCorrected=null;
     this.loc0bCorrected=null;
     // 100*anteilBG is a percentage, so 0.5 places loc0BG at the midpoint between loc0b and loc0.
     this.loc0BG = new Line(this.loc0b,this.loc0).getPoint(100*anteilBG);
     this.loc1BG= new Line(this.loc1b,this.loc1).getPoint(100*anteilBG);

     _renderconnections=false;

     this._makeCurve();
   }

   /**
    * End of the previous corner curve, or the start of the outer edge when no predecessor built
    * one; LotBorderLines uses it to start the straight stretch of edge.
    */
   public PVector kurvenAusleitungPrevious() {
    if (_previousCurveR!=null) return _previousCurveR.getcp2();
    return pvh.PVectorClone(this.loc0b,"BahnVektor.kurvenAusleitungPrevious");
   }

   /**
    * Start of this lane's corner curve, or loc1b when the curve does not exist yet.
    */
   public PVector kurvenEinleitung() {
    if (this._curveRSite!=null) return this._curveRSite.getcp1();
    return pvh.PVectorClone(this.loc1b,"BahnVektor.kurvenAusleitungPrevious");
   }

   public PVector kurvenAusleitung() {
    if (this._curveRSite!=null) return this._curveRSite.getcp2();
    return pvh.PVectorClone(this.loc1b,"BahnVektor.kurvenAusleitung");

   }

    /**
     * Only lanes with a next lane get corner curves; each factory is centred on one of loc1b, loc1
     * and loc1BG, and the finished curves are handed to the next lane as its previous curves.
     */
    protected void _makeCurve() {
        int nSamples=9;
      if (this._next==null) return;
        cfRightSite = new CurveFactory(this.loc1b);
        cfRightSite.setShift(this._shift.x,this._shift.y);
        PVector v;

        // Two lead-ins back from the lane end gives cp1, the start anchor of the Bézier.
        v=pvh.PVectorClone(this.loc1b,"BahnVektor._makeCurve()"); v.sub(this._einleitungsAbstand); v.sub(this._einleitungsAbstand);
        cfRightSite.setcp1(v);

        v=pvh.PVectorClone(this.loc1b,"BahnVektor._makeCurve()"); v.sub(this._einleitungsAbstand);
        cfRightSite.setp1(v);

        // The next lane's lead-in is added here, so the curve leaves the corner along the next
        // lane's direction.
        v=pvh.PVectorClone(this.loc1b,"BahnVektor._makeCurve()"); v.add(this._next._einleitungsAbstand);
        cfRightSite.setp2(v);

        v=pvh.PVectorClone(this.loc1b,"BahnVektor._makeCurve()"); v.add(this._next._einleitungsAbstand); v.add(this._next._einleitungsAbstand);
        cfRightSite.setcp2(v);
        _curveRSite = cfRightSite.makeBezier(nSamples);

        cfLeftSite= new CurveFactory(this.loc1);
        cfLeftSite.setShift(this._shift.x,this._shift.y);

        v=pvh.PVectorClone(this.loc1,"BahnVektor._makeCurve()"); v.sub(this._einleitungsAbstand); v.sub(this._einleitungsAbstand);
        cfLeftSite.setcp1(v);

        v=pvh.PVectorClone(this.loc1,"BahnVektor._makeCurve()"); v.sub(this._einleitungsAbstand);
        cfLeftSite.setp1(v);

        v=pvh.PVectorClone(this.loc1,"BahnVektor._makeCurve()"); v.add(this._next._einleitungsAbstand);
        cfLeftSite.setp2(v);

        v=pvh.PVectorClone(this.loc1,"BahnVektor._makeCurve()"); v.add(this._next._einleitungsAbstand); v.add(this._next._einleitungsAbstand);
        cfLeftSite.setcp2(v);
        if (!_hasPole) _curveBahnMitte=cfLeftSite.makeBezier(nSamples);
        else _curveBahnMitte=cfLeftSite.makeLinear(nSamples);

        cfBuergersteig=new CurveFactory(this.loc1BG);
        cfBuergersteig.setShift(this._shift.x,this._shift.y);
         v=pvh.PVectorClone(this.loc1BG,"BahnVektor._makeCurve()"); v.sub(this._einleitungsAbstand); v.sub(this._einleitungsAbstand);
        cfBuergersteig.setcp1(v);

        // Diese 4 Punkte auf selbe Distanz parallel setzen
        v=pvh.PVectorClone(this.loc1BG,"BahnVektor._makeCurve()"); v.sub(this._einleitungsAbstand);
        cfBuergersteig.setp1(v);

        v=pvh.PVectorClone(this.loc1BG,"BahnVektor._makeCurve()"); v.add(this._next._einleitungsAbstand);
        cfBuergersteig.setp2(v);

        v=pvh.PVectorClone(this.loc1BG,"BahnVektor._makeCurve()"); v.add(this._next._einleitungsAbstand); v.add(this._next._einleitungsAbstand);
        cfBuergersteig.setcp2(v);

         _curveBuergersteigUnten=cfBuergersteig.makeBezier(nSamples);
         _next._previousCurveBahnMitte=_curveBahnMitte;
          _next._previousCurveR=_curveRSite;
         _next._previousCurveBuergersteigUnten=_curveBuergersteigUnten;

    }// _makeCurve

   /**
    * Needs all three curves, which exist only after solve on a lane with a next lane, and at least
    * three samples on the outer curve; a lane without curves returns quietly.
    */
   public void mesh() {
     if (this._curveRSite==null) return;
     if (this._curveBahnMitte==null) { error.put("BahnVektor.mesh(): habe nur eine Kurve");return; }
     if (this._curveBuergersteigUnten==null) { error.put("BahnVektor.mesh(): habe nur zwei Kurven");return; }
     if (this._curveRSite.nSamples()<3 ) { error.put("BahnVektor.mesh() RCurve hat weniger als 3 samples"); return;}
     _curveMesher();
   }

    /**
     * Starts at the ends of the previous corner curves when a predecessor built them, otherwise at
     * the lane's own start points; the flat mesh lies between centre line and sidewalk border, the
     * profile mesh between sidewalk border and outer edge.
     */
    protected void _curveMesher() {
            PVector v0st,v0Bg,v0Gr;

            if (_previousCurveBahnMitte!=null) {
              v0st=_previousCurveBahnMitte.getcp2();
              v0Bg=_previousCurveBuergersteigUnten.getcp2();
              v0Gr=_previousCurveR.getcp2();
            } else {
              v0st=loc0;
              v0Bg=loc0BG;
              v0Gr=loc0b;
            }

          CurveMesher CM = new CurveMesher();

          CM.setShift(this._shift.x,this._shift.y);
          this._strassenMeshToNext=CM.makeFlat(v0st,v0Bg,_curveBahnMitte,_curveBuergersteigUnten);
          // The profile is raised to 20 cm, converted to pixels inside makeProfil.
          this._bgMeshToNext= CM.makeProfil(v0Bg,v0Gr,_curveBuergersteigUnten,_curveRSite,20.0f);
    }

    /**
     * When this lane's outer corner curve reaches past the next lane's start, both outer curves
     * and both sidewalk curves are shortened by half the overlap per round, for at most four
     * rounds, rechecking after each.
     */
    public void clearCurveOverlap() {
      if (this._next==null) return;
      if (this._curveRSite==null) return;
      if (this._next._curveRSite==null) return;
      if (!this._curveRSite.overlaps(this._next._curveRSite)) return;

      int loops=1;

      float reduce;

      while (loops<5 ) {
        reduce = this._curveRSite.overlapAmount(this._next._curveRSite);
        this._curveRSite.reduce_p2cp2(reduce/2.0f);
        this._curveBuergersteigUnten.reduce_p2cp2(reduce/2.0f);
        this._next._curveRSite.reduce_p1cp1(reduce/2.0f);
        this._next._curveBuergersteigUnten.reduce_p1cp1(reduce/2.0f);

        if (!this._curveRSite.overlaps(this._next._curveRSite)) {
           _neuMessungKurveneinleitung();
          return;
        }
        loops++;
      }
    }

   /**
    * Counts as a right turn only when the angle lies strictly between 0.06 and 3.06 radians; a
    * missing next lane is reported and the stored angle is used anyway.
    */
   public Boolean knicktNextRechtsAb() {
      if (_next==null) {
          error.put("_next ist null, kann gefragt werden");
      }
      if (this._winkelNext > 0.06f) {
       if (this._winkelNext< 3.06f ) return true;
      }
      return false;
    }

   /**
    * Counts as a left turn only when the angle lies strictly between -3.08 and -0.12 radians.
    */
   public Boolean knicktNextLinksAb() {
      if (_next==null) {
          error.put("_next ist null, kann gefragt werden");
      }
      if (this._winkelNext < -0.12f) {
       if (this._winkelNext > -3.08f) return true;
      }
      return false;
    }

   public String label()   { return this.label;   }

   public PVector laengsVektor() {
                return new PVector(laenge.x,laenge.y);
   }

   /**
    * The direction vector scaled by p; p = 2 gives twice the lane length.
    */
   public PVector laengsVektorLonger(float p) {
                PVector p0b=laengsVektor();
                p0b.mult(p);
                return p0b;
   }

   public PVector loc0b() {
    return new PVector(loc0b.x,loc0b.y);
   }

   /**
    * loc0b moved back by p lane lengths; p = 1 gives loc0b minus laenge.
    */
   public PVector loc0bBackwards(float p) {
     PVector p0b=loc0b();
     p0b.sub(laengsVektorLonger(p));

     return p0b;
   }

   public PVector loc0() {
    return new PVector(loc0.x,loc0.y);
   }

   public PVector loc1() {
    return new PVector(loc1.x,loc1.y);
   }
   public PVector loc1b() {
    return new PVector(loc1b.x,loc1b.y);
   }

   public BahnVektor getNext() {
    return _next;
   }

   public Boolean hasNext() {
    if (_next!=null) return true;
    return false;
   }

   /**
    * The angle is computed at once, so the next lane must already have its direction set.
    */
   public void setNext(BahnVektor v) {
    _next=v;
    _winkelBerechnungNext();
   }

   public float calcWinkel(BahnVektor v) {
    return _doWinkel(this,v);
    }

   protected void _winkelBerechnungNext() {    _winkelNext=_doWinkel(this,_next);   }


   /**
    * Signed angle in radians between the two unit directions, in the range PVectorWinkel returns;
    * (1,0) to (0,1) gives about 1.571.
    */
   protected float _doWinkel(BahnVektor v0,BahnVektor v1) {
       return pvh.PVectorWinkel(v0.einheitsLaenge,v1.einheitsLaenge);
   }

    /**
     * The arrow is a separate Visible, so it must receive the same shift to stay on the strip.
     */
    @Override
    public void setShift(float x,float y) {
      super.setShift(x,y);
      fahrtrichtungsPfeil.setShift(x,y);
    }



   /**
    * The arrow starts at loc0 along the lane and is moved by half the width onto the middle of the
    * strip.
    */
   protected void _makeRichtungsPfeil() {
    fahrtrichtungsPfeil=new Pfeil(this.loc0, this.laengsVektor());
    fahrtrichtungsPfeil.setColor(200,200,250);
    fahrtrichtungsPfeil.move(this.halbeBreite);

   }

   /**
    * quer turns the unit direction a quarter turn, (x,y) becoming (-y,x), and scaling by bskalar
    * gives the full width vector.
    */
   protected void _makeQuerVektor() {
     breite=pvh.quer(einheitsLaenge); breite.mult(bskalar);
     halbeBreite=new PVector(breite.x,breite.y); halbeBreite.mult(0.5f);
   }

  /**
   * Once the meshes exist only they are drawn and the method returns, so arrow, curves and
   * correction markers disappear; before that the strip is drawn as outline, or as a fill when the
   * iterator highlights it.
   */
  public void render() {
    stroke(this.myColor);

    if (this._strassenMeshToNext!=null) {
      this._strassenMeshToNext.render();
      this._bgMeshToNext.render();
      return;

    } else {  // sonst mache einen Streifen

    if (!_fillTransparent) {
      _renderline(loc0,loc1); _renderline(loc0,loc0b); _renderline(loc1,loc1b); _renderline(loc0b,loc1b);
      _renderLabel(this.label,labelLoc.x,labelLoc.y);
    } else {
      fill(100f,100f,200,50);
      _renderQuad(loc0,loc1,loc1b,loc0b);
      noFill();
    }
    }
    fahrtrichtungsPfeil.render();
    if (this._renderconnections) {
      if (this._next!=null) _renderConnection();
   }
    noFill();
    if (loc0bCorrected!=null) {
      _renderCircle(loc0bCorrected.x,loc0bCorrected.y,1.0f);
    }

    if (loc1bCorrected!=null) {
      _renderCircle(loc1bCorrected.x,loc1bCorrected.y,1.0f);
    }

    if (_curveRSite!=null) { _curveRSite.render(); }
    if (_curveBahnMitte!=null) {_curveBahnMitte.render();};
    if (_curveBuergersteigUnten!=null) {_curveBuergersteigUnten.render();}

    if (_cp1Linear!=null) {  _renderCircle(_cp1Linear.x,_cp1Linear.y,1.5f); }
        if (_cp2Linear!=null) {  _renderCircle(_cp2Linear.x,_cp2Linear.y,1.5f); }
  }

  /**
   * Thick line from this strip's centre to the next strip's centre; solve turns it off.
   */
  protected void _renderConnection() {
    fill(250,200,200);
    _renderCircle(this.locCenter.x,this.locCenter.y,2.0f);
    noFill();
    stroke(200,250,200);
    strokeWeight(5);
    _renderline(this.locCenter,this._next.locCenter);
    strokeWeight(1);
  }


   } // klasse BahnVektor

    /**
     * Fixed-capacity list of lanes with their start and end nodes; it runs neighbour search,
     * corner correction, solve, mesh and lot creation over all lanes and keeps the pole patches.
     */
    class BahnVektoren  extends Box {
    LotBorderLines _lbl;
    BahnVektor[] _vec;
    /**
     * Parallel to _vec: index i holds lane i's start and end node.
     */
    ConnectionFlag _nodeFrom[],_nodeTo[];
    int _nmax,_n,rcounter;
    int slow = 40;

    /**
     * _smoothed is set by solve and gates lots; _lotsdone makes lot creation run once.
     */
    Boolean _smoothed = false;
    Boolean _lotsdone=false;

    /**
     * Pole patches, at most _nPopaMax, created by findNeighbours.
     */
    PolPatch[] _popa;
    int _nPopaMax,_nPopa;

    BahnVektoren(int maxN,float xx, float yy, float bb, float hh) {
     super(xx,yy,bb,hh,"BahnVektoren");
     _nmax = maxN;
     _vec=new BahnVektor[_nmax];
     _nodeFrom= new ConnectionFlag[_nmax];
     _nodeTo=new ConnectionFlag[_nmax];
     _n=0;
     rcounter=0;
    }

    public void tic() {
      if (_lbl!=null) _lbl.tic();
    }

    public BahnVektor getBahnVektor(int i)  {
     return _vec[i];
    }

    public Lot getLot(int i) {
      return _lbl.getLot(i);
    }

    public Mesh getPopaMesh(int i) {
      return _popa[i].getMesh();
    }

    public int nBahnVektoren() {
      return this._n;
    }

    public int nMeshesPopa() { return _nPopa; }

    public int nMeshesLots() {
      if (_lbl!=null) return _lbl.nLots();
      return 0;
    }

    public int nMeshesStrassen() {
      return this._n;
    }

    public int nMeshesBG() {
      return this._n;
    }

    /**
     * The first call after solve walks each lane once and cuts lots along its borders; later calls
     * only tic the existing lots.
     */
    public void lots(StrassenIterator s) {
      if (_lotsdone) {_lbl.tic();return;}
      if (!_smoothed) return;
      _lbl = new LotBorderLines(_n*4);
      _lbl.setShift(this._shift.x,this._shift.y);

      // After reset the first next() returns seed 0 without the cycle flag, and the element
      // returned when iteration wraps is not visited again, so every chained lane is visited
      // exactly once.
      s.reset();
      BahnVektor b;
      do
      {
        b= s.next();
        if (!s.iterationCycled()) _lbl.visit(b);
       } while (!s.iterationCycled());
      _lbl.makeLots();
      _lotsdone=true;
    }

    /**
     * All lanes build their curves before any overlap is cleared, because clearing edits the next
     * lane's curves too.
     */
    public void solve() {
      int i;

      for(i=0;i<_n;i++) _vec[i].solve();
      for(i=0;i<_n;i++) _vec[i].clearCurveOverlap();

      _smoothed=true;
    }

    public void mesh() {
      int i;
      for(i=0;i<_n;i++) _vec[i].mesh();
    }

    /**
     * Right turn: the two outer edges are cut as segments. Left turn: this edge doubled in length
     * is cut with the next edge started one lane length earlier, so the crossing lies inside both.
     * Straight on: the next lane's start is used unchanged.
     */
    protected PVector _calcCorrectionPoint(BahnVektor v0Bahn) {
                BahnVektor v1Bahn=v0Bahn.getNext();

                 PVector schnitt;
                if (v1Bahn==null) {
                    error.put("BahnVektoren._calcCorrectionPoint(): BahnVektor hat keinen Next");
                    return null;
                }

                if (v0Bahn.knicktNextRechtsAb()) {
                    // The cut helper changes the vectors passed to it, but loc0b() and
                    // laengsVektor() return fresh copies, so the lanes stay untouched.
                    schnitt = cutHelper._schnittberechnungPunktRichtung(
                          v0Bahn.loc0b(),v0Bahn.laengsVektor(),
                          v1Bahn.loc0b(),v1Bahn.laengsVektor()
                        );
                    return schnitt;
                }

                if (v0Bahn.knicktNextLinksAb()) {
                  schnitt = cutHelper._schnittberechnungPunktRichtung(
                         v0Bahn.loc0b(), v0Bahn.laengsVektorLonger(2.0f),
                         v1Bahn.loc0bBackwards(1.0f),v1Bahn.laengsVektor()
                        );
                  return schnitt;
                }

                return v1Bahn.loc0b();

     }

     /**
      * The same point is stored as this lane's end and the next lane's start, so the outer edges
      * meet; a null cut leaves that pair uncorrected.
      */
     public Boolean correctPoints() {
       int i;
       PVector schnitt;
       for (i=0; i< this._n; i++) {
         BahnVektor v0,v1;

         v0=this._vec[i];

         v1=v0.getNext();
         if (v1==null) continue;
         schnitt = _calcCorrectionPoint(v0);
         if (schnitt==null) continue;

         v0.setCorrection1b(schnitt);
         v1.setCorrection0b(schnitt);
       }
       return true;
     }


    /**
     * For each lane, the lanes starting at its end node are candidates; with none, or with two or
     * more, a turn is chosen, the lane is marked with a pole and gets a patch, while a single
     * candidate leaves the lane without a next lane.
     */
    public void findNeighbours() {
     int i;
     int nPeers;
     int connectionAt;
     BahnVektor v0,peers[];

    // A pole is made only where at least two lanes start, and each lane starts at exactly one
    // node, so there are never more than _n/2 poles.
    _nPopaMax = _n/2;
    _nPopa =0;
    _popa = new PolPatch[_nPopaMax];

     for (i=0;i<this._n; i++) {
      v0=_vec[i];
      nPeers=_nodeTo[i].nStartendeBahnen();

      peers=_nodeTo[i].getStartendeBahnen();

      if (nPeers!=1) {

       connectionAt=_findeNachbarn(i,peers,nPeers);

       if (connectionAt>-1) {
        v0.setNext(peers[connectionAt]);
        v0.setHasPole();
        _addPopa(v0);

        }
      }
     }
    }// setzeNachbarn

    /**
     * One patch per distinct end point, matched within 1 pixel; its radius is twice the
     * carriageway width, so width 10 with share 0.5 gives radius 10.
     */
    protected void _addPopa(BahnVektor v) {
      PVector loc = v.loc1();
      int i;

      for (i=0;i<_nPopa; i++) {
        if (_popa[i].isHere(loc)) return;
      }

      if (_nPopa==_nPopaMax) {
        error.put("BahnVektoren.findNeigbours(): Too Many poles found");
        return;
      }
      _popa[_nPopa]= new PolPatch(loc,2*v.fahrBahnBreitePx());
      _popa[_nPopa].setShift(this._shift.x,this._shift.y);
      _nPopa++;
    }


    /**
     * The sharpest right turn is preferred; a left turn is searched only when no candidate lies in
     * the right-turn range.
     */
    protected int _findeNachbarn(int nIndex,BahnVektor[] peers,int nPeers) {
      float[] winkel;

      winkel=_calcWinkel(_vec[nIndex],peers,nPeers);
      int abbiegerAt;

      abbiegerAt=_findeSchaerfstenRechtsAbbieger(winkel,nPeers);

      if (abbiegerAt == -1) {
          abbiegerAt=_findeSchwaechstenLinksAbbieger(winkel,nPeers);
      }
      return abbiegerAt;
    }

     protected float[] _calcWinkel(BahnVektor v0,BahnVektor[] peers,int nPeers) {
      int i;
      float[] winkel=new float[nPeers];

      for(i=0; i<nPeers; i++) {
       winkel[i]= v0.calcWinkel(peers[i]);
      }
      return winkel;
    }

    /**
     * Takes the largest angle strictly between -0.12 and 3.06; angles {-1.0, 0.5, 1.2} choose 1.2,
     * and a lane turning back near ±PI is excluded.
     */
    protected int _findeSchaerfstenRechtsAbbieger(float[] winkel, int nPeers) {
      int i;
      int abbiegerAt;
      float rMin,r;
      rMin=-10000.0f; abbiegerAt=-1;

      for (i=0; i<nPeers; i++) {
       r=winkel[i];
       if (r > -0.12f) {
           if (r< 3.06f) {
             if (r > rMin) {
              rMin=r;
              abbiegerAt=i;
             }
        }
       }
      }
      return abbiegerAt;
    }

    /**
     * Takes the largest angle in (-3.08, 0.12]; it matters only when every candidate lies at or
     * below -0.12, so {-2.0, -0.5} chooses -0.5.
     */
    protected int _findeSchwaechstenLinksAbbieger(float[] winkel, int nPeers) {
      int i;
      int abbiegerAt;
      float rMax,r;
      rMax=-1000.0f; abbiegerAt=-1;

      for (i=0; i<nPeers; i++) {
       r=winkel[i];
       if (r <= 0.12f) {
           if (r> -3.08f) {
             if (r > rMax) {
              rMax=r;
              abbiegerAt=i;
             }
        }
       }
      }
      return abbiegerAt;

    }

   protected int _findeGegenFahrbahn(int nIndex,BahnVektor[] peers, int nPeers) {
      int i;

      for (i=0;i<nPeers;i++) {
       if (_istAntiparallel(_vec[nIndex],peers[i]) ) {
        return i;
        }
      }
      return -1;
    }

    /**
     * Two lanes count as opposite when their direction vectors nearly cancel; (50,0) and (-50,0.5)
     * sum to (0,0.5) with squared length 0.25, below 1.
     */
    protected Boolean _istAntiparallel(BahnVektor v0,BahnVektor v1) {
     PVector sumRV = v0.laengsVektor(); sumRV.add(v1.laengsVektor());
     float tN = sumRV.x*sumRV.x+sumRV.y*sumRV.y;

     if (tN<1.0f) return true; // sollte eigentlich kleiner 1 sein
     return false;
    }
    /**
     * The lane is registered at both nodes so findNeighbours can later ask the end node which
     * lanes start there; when the list is full the lane is dropped with an error.
     */
    public void put(BahnVektor b,ConnectionFlag nO,ConnectionFlag nN) {
     if (_n==_nmax) {
       error.put("BahnVektoren.put(): Voll!");
       return;
     }
     _vec[_n]=b;
     _vec[_n].setColor(250,250,200);

     _nodeFrom[_n]=nO;
     _nodeTo[_n]=nN;
     nO.bahnStartetHier(b);
     nN.bahnEndetHier(b);
     _n++;
    }
    public void render() {
     int i;
     for (i=0;i<_n;i++) _vec[i].render();
     if (_lbl!=null) _lbl.render();

     for (i=0;i<_nPopa; i++) _popa[i].render();
    }
   } // BahnVektoren Class

  /**
   * Circle that follows the mouse while grabbed; loc is returned and stored by reference, so
   * callers share the same vector.
   */
  class Circle  extends Visible {
   PVector loc;
   float r,r_2;
   Boolean grabbed=false; Boolean mouseOverMe=false;
   int grabColor,labelColor;

   String label; Boolean showLabel;

   Circle(float xx,float yy,float rr) {
    super("circle");

    grabColor = color(255,100,100);
    labelColor = color(0,0,0);

    label =""; showLabel=false;
    loc= new PVector(xx,yy);
    r=rr;
    // Squared radius kept so isInside avoids a square root.
    r_2=r*r;
   }

   public PVector loc() { return loc; }
   public  void setLoc(PVector l) {
     if (l == null) {
       error.put("Circle.setLoc(): input is null");
       return;
     }

     loc = l;
   }

   public void setLabel(String l) { label=l; }

   public String label() { return label; }

   public void tic() {
   if (!grabbed) {
    _setMouseOver();
    return;
   }
   loc.x=mouseX; loc.y=mouseY;
   }

   protected void _setMouseOver() {
    if (!isInside(mouseX,mouseY)) {
       mouseOverMe=false;
    } else {
       mouseOverMe=true;


    }
   }

   public Boolean isInside(float xx, float yy) {
    float dx=xx-loc.x;
    float dy=yy-loc.y;

    // Strict test, so a point exactly on the circle is outside.
    if (!(r_2>dx*dx+dy*dy)) return false;

    return true;
   }

   public void click() {

   }

   public void youAreGrabbed() {
    grabbed=true;
   }

   public void youAreReleased() {
    grabbed=false;
   }

   public void render() {

    stroke(250,200,200);
    _renderCircle(loc.x,loc.y,r);

    fill(labelColor);

    if(showLabel) {
     _renderLabel(label,loc.x-4,loc.y+halfTextHeight);
    }
   }

  } // class Circle

  /**
   * Grid node: keeps up to ten outgoing connections with their widths and up to ten lanes starting
   * and ten ending here.
   */
  class ConnectionFlag  extends Circle {
   ConnectionFlag[] cToList;
   float[] bList;

   Pfeil[] cPfeile;
   BahnVektor[] bahnenStarten,bahnenEnden;


   int ncToListMax=10; int ncToList=0;
   int nbStarten=0,nbEnden=0;


   int arrowSize=3;

   ConnectionFlag(float xx,float yy,float rr) {
    super( xx, yy, rr);
    cToList=new ConnectionFlag[ncToListMax];
    bList=new float[ncToListMax];
    cPfeile=new Pfeil[ncToListMax];

    bahnenStarten=new BahnVektor[ncToListMax];
    bahnenEnden=new BahnVektor[ncToListMax];

   }


   public void bahnStartetHier(BahnVektor b) {
    if (nbStarten==ncToListMax) {
    error.put("Connectionflag: keine weiteren startenden Bahnen moeglich");
    return;
    }
   bahnenStarten[nbStarten]=b;
   nbStarten++;
   }

   public int nStartendeBahnen() { return nbStarten; }
   public int nEndendeBahnen() {  return nbEnden; }

   /**
    * Returns the whole backing array; only the first nStartendeBahnen entries are filled.
    */
   public BahnVektor[] getStartendeBahnen() {
    return bahnenStarten;
   }

   public BahnVektor[] getEndendeBahnen() {
     return bahnenEnden;
   }

   public void bahnEndetHier(BahnVektor b) {
    if (nbEnden==ncToListMax) {
    error.put("Connectionflag: keine weiteren endenden Bahnen moeglich");
    return;
    }
    bahnenEnden[nbEnden]=b;
    nbEnden++;
   }

   public Boolean hasConnectionTo(ConnectionFlag c) {
    int i=_findConnection(c);
    if (i!=-1) return true;
    return false;
   }

   protected int _findConnection(ConnectionFlag c) {
    int i;
    for (i=0; i< ncToList; i++) {
     if (cToList[i]==c) return i;
    }
    return -1;
   }

   public ConnectionFlag getConnection(int i) {
    if (i<0) {
     error.put("ConnectionFlag.getConnection(): index negative");
     return null;
    }
    if (i>=ncToList) {
     error.put("ConnectionFlag.getConnection(): index too big");
     return null;
    }

    return cToList[i];
   }

   public float getBreite(int i) {
     if (i<0) {
     error.put("ConnectionFlag.getBreite(): index negative");
     return -1.0f;
    }
    if (i>=ncToList) {
     error.put("ConnectionFlag.getBreite(): index too big");
     return -1.0f;
    }

    return bList[i];
   }

   public int nConnectionsTo() {
     return ncToList;
   }

   public Boolean disconnectTo(ConnectionFlag c) {
     int i=_findConnection(c);
     if (i<0) {
         error.put("ConnectionFlag.disconnectTo() has no Connection to another");
         return false;
     }
     return _doDeleteConnection(i);

   }

   // Diese Member-Funktion loescht die Connection mit dem Index i
   protected Boolean _doDeleteConnection(int i){
     // Shifts every later connection one place left over index i and then shortens the list.
     int j;
     if (ncToList==0) {
         error.put("ConnectionFlag:_doDeleteConnection() empty");
         return false;
     }
     if (i<0) {
         error.put("ConnectionFlag:_doDeleteConnection(): internal error on this object i<0");
         return false;
     }
     if (i>=ncToList) {
         error.put("ConnectionFlag:_doDeleteConnection(): internal error on this object index too big");
         return false;
     }
     for (j=i; j<ncToList-1; j++) {
        cToList[j]=cToList[j+1];
        i++;
     }
     ncToList--;
     return true;
   }

   /**
    * Refuses a self connection, a duplicate and a full list; b is the width later given to the
    * lane.
    */
   public Boolean connectTo(ConnectionFlag c, float b) { // b ist die Strassenbreite
    if (c==this) { error.put("circle.connectTo(): This is a self-Connection"); return false;}
    if (this.hasConnectionTo(c)) { error.put("circle.connectTo(): These are Connected already");return false; }
    if (ncToList==ncToListMax) {error.put("circle.connectTo(): Too many Connections"); return false;}

    cToList[ncToList]=c;
    bList[ncToList]=b;
    ncToList++;
    return true;

   }

   public void click() {

   }

   public void tic() {   super.tic();   }

   public void render() {
    super.render();
   }
  } // class ConnectionFlag




   /**
    * Fires exactly once: CountDown(25) returns true on its 25th tic, then drops below zero and
    * returns false forever; CountDown(0) never fires.
    */
   class CountDown {
  int _lifeTimeCounter=0;

  CountDown(int start){
    this._lifeTimeCounter=start;
  }

  public boolean tic() {

    if (this._lifeTimeCounter <0) return false;

    this._lifeTimeCounter--;

    if (this._lifeTimeCounter==0) {
      return true;
    }
    return false;
  }


 }// CountDown



  /**
   * Collects the corner and four curve points, copying each, and builds a curve from them; edge is
   * set before the points so the linear curve can create its interpolators as they arrive.
   */
  class CurveFactory   extends Visible {

   PVector cp1,cp2,p1,p2,edge;

   CurveFactory(PVector e) {
     super("CurveFactory");
     edge=e;
   }

   public BahnKurve makeBezier(int nSamples) {
    _check();

    BahnKurve bezier = new BahnKurveBezier(nSamples);
    bezier.setEdge(this.edge);
    bezier.setShift(this._shift.x,this._shift.y);

    bezier.setcp1(this.cp1);
    bezier.setcp2(this.cp2);
    bezier.setp1(this.p1);
    bezier.setp2(this.p2);

    return bezier;
   }

   public BahnKurve makeLinear(int nSamples) {
     _check();
     BahnKurve linear = new BahnKurveLinear(nSamples);
     linear.setEdge(this.edge);
     linear.setShift(this._shift.x,this._shift.y);

    linear.setcp1(this.cp1);
    linear.setcp2(this.cp2);
    linear.setp1(this.p1);
    linear.setp2(this.p2);

    return linear;

   }

   public void setcp1(PVector p)   { cp1=new PVector(p.x,p.y);        }
    public void setcp2(PVector p)   { cp2=new PVector(p.x,p.y);        }
    public void setp1(PVector p)    { p1=new PVector(p.x,p.y);        }
    public void setp2(PVector p)    { p2=new PVector(p.x,p.y);        }



    /**
     * Identical p1 and p2 are only reported; the curve is still built.
     */
    protected void _check() {
      if ( p1.x==p2.x && p1.y == p2.y ) {
         error.put("CurveFactory.BahnVektor._check(): p1 und p2 sind identisch");
      }
    }
  } // CurveFactory

   class CurveMesher  extends Visible {

    int nSub=-1;

    CurveMesher() {
      super("CurveMesher");
    }

    /**
     * Four points per cross-section: bottom and top at z = 0, then top and bottom at height h, so
     * section k uses indices 4k to 4k+3; the first section comes from p0 and p1, and three quads
     * join each pair of sections, using at most 4*nSub+4 points.
     */
    public Mesh makeProfil(PVector p0,PVector p1,BahnKurve bottomHalf, BahnKurve topHalf, float height) {
      // Zeichnet ein "Profil": an der Unterkurve wird das Mesh mit Neigung bis zur Hoehe h angesetzt durch
      // 4 Knoten nach oben ausgedehnt.
      PVector[] botSample,topSample;
      int nMax=0;
      Mesh3d mesh3d;
      // Height in cm times pixels per cm, so 20 cm at 0.4 px/cm gives 8 pixels.
      float h=height*gPixelProCm;

      int nSub=bottomHalf.nSamples();
        if (nSub == 0) return null;

        nMax = 4*nSub+4;

        mesh3d = new Mesh3d(nMax);
        mesh3d.set_z(0.0f);
        mesh3d.setShift(this._shift.x,this._shift.y);

        botSample = bottomHalf.sample();
        topSample= topHalf.sample();

        mesh3d.newPoint(p0);
        mesh3d.newPoint(p1);

        mesh3d.set_z(h);

        mesh3d.newPoint(p1);
        mesh3d.newPoint(p0);

        mesh3d.set_z(0.0f);
        mesh3d.newPoint(botSample[0]);
        mesh3d.newPoint(topSample[0]);
        mesh3d.set_z(h);
        mesh3d.newPoint(topSample[0]);
        mesh3d.newPoint(botSample[0]);

        mesh3d.newPoly(3,7,6,2);
        mesh3d.newPoly(1,2,6,5);
        mesh3d.newPoly(0,4,7,3);


        int i;
        for(i=1; i<nSub; i++) {
            mesh3d.set_z(0.0f);
            mesh3d.newPoint(botSample[i]);
            mesh3d.newPoint(topSample[i]);

            mesh3d.set_z(h);
            mesh3d.newPoint(topSample[i]);
            mesh3d.newPoint(botSample[i]);
            // j is the last index of the new section; for i = 1, j = 11 and the quads are
            // (7,11,10,6), (5,6,10,9) and (4,8,11,7).
            int j=4*(i+1)+3;

            // vorne
            mesh3d.newPoly(j-4,j,j-1,j-5);
            // oben
            mesh3d.newPoly(j-6,j-5,j-1,j-2);
            // hinten
            mesh3d.newPoly(j-7,j-3,j,j-4);
        }

        return mesh3d;

    }

    /**
     * Points come in pairs, p0/p1 first and then sample i of each curve, so pair k sits at indices
     * 2k and 2k+1; each quad joins two neighbouring pairs, giving nSub quads over 2*nSub+2 points.
     */
    public Mesh makeFlat(PVector p0,PVector p1,BahnKurve bottomHalf, BahnKurve topHalf) {
        // Berechnet aus den Samples der zwei Kurven ein zwischenliegendes Mesh
        // Eckpunkte sind: p0,p1, und die Samples der beiden Kurven: sample[0], endLine[0]
        // oder aber: sample[nSub], endLine[nSub]
        Mesh myMesh;
        PVector[] sample,endLine;

        int nSub=bottomHalf.nSamples();
        if (nSub == 0) return null;

        myMesh=new Mesh(2*nSub+2);
        myMesh.setShift(this._shift.x,this._shift.y);

        sample = bottomHalf.sample();
        endLine= topHalf.sample();


        myMesh.newPoint(p0);
        myMesh.newPoint(p1);
        myMesh.newPoint(sample[0]);
        myMesh.newPoint(endLine[0]);


        myMesh.newPoly(3,2,0,1);

        int i;
        for(i=1; i<nSub; i++) {
            myMesh.newPoint(sample[i]);
            myMesh.newPoint(endLine[i]);
            // j is the odd index of the new pair; for i = 1, j = 5 and the quad is (5,4,2,3).
            int j=2*(i+1)+1;
            myMesh.newPoly(j,j-1,j-3,j-2);
        }

        return myMesh;
    }


    } // CurveMesher

  /**
   * Segment intersection: the first segment runs from p1 along r1, the second from p2 along r2,
   * and null means they do not cross within both.
   */
  class CutHelper {

  public PVector schnittBerechnung(Line l,Line l2) {
    return _schnittberechnungPunktRichtung(l.getP0(),l.getRichtungsVektor(),
                                           l2.getP0(),l2.getRichtungsVektor() );
  }

  /**
   * Rotates the problem so r1 lies on the x axis and the second segment then must cross y = 0;
   * with p1 (0,0), r1 (10,0), p2 (5,-5), r2 (0,10) the cut lies 5 along r1, giving (5,0). p2, r2
   * and r1 are changed in place, so callers pass copies.
   */
  public PVector _schnittberechnungPunktRichtung( PVector p1,PVector r1, PVector p2, PVector r2) {
   p2.sub(p1); // p2 wird Differenzvektor zwischen p1 und p2
   float norm=_winkel(r1);
   _drehe(norm,p2);
   _drehe(norm,r2);
   norm=p2.x; p2.x=0; // neuer Differenzvektor bekommt x=0

   if (!_kannEsSchnittPunktGeben(p2,r2)) {
    return null;
   }

   float xSchnitt=_berechneX(p2,r2);
   xSchnitt=xSchnitt+norm;
   norm=sqrt(r1.x*r1.x+r1.y*r1.y);
   if (xSchnitt>norm) return null;
   if (xSchnitt<0) return null;
   r1.mult(xSchnitt/norm);

   return new PVector(p1.x+r1.x,p1.y+r1.y);

  }


  /**
   * The second segment's y goes from dP.y to dP.y+r.y; a product below zero means it changes sign,
   * and endpoints touching exactly at 0 do not count.
   */
  protected Boolean _kannEsSchnittPunktGeben(PVector dP, PVector r) {
   if (dP.y*(dP.y+r.y)<0) return true; // Vorzeichenwechsel garantiert
   return false;
  }

  /**
   * Solves dP.y + t*r.y = 0 for t and returns t*r.x, the x where the segment meets the axis.
   */
  protected float _berechneX(PVector dP, PVector r) {
   return -(dP.y*r.x)/r.y;
  }

  /**
   * Standard rotation by w radians, applied to r in place.
   */
  protected void _drehe(float w, PVector r) {
   float sw=sin(w);
   float cw=cos(w);

   float nx=cw*r.x-sw*r.y;
   float ny=sw*r.x+cw*r.y;
   r.x=nx; r.y=ny;
   return ;
  }// drehe

  /**
   * Angle that turns r onto (1,0), used to bring the first segment onto the x axis.
   */
  protected float _winkel(PVector r) {
    PVector refR=pvh.PVectorNorm1(r);
    return pvh.PVectorWinkel(refR,new PVector(1,0));

  }

 } // CutHelper




/**
 * Stores up to 20 messages and drops later ones; they stay on screen until framesMax render calls
 * pass, and a new message restarts that count and shows all stored messages again.
 */
class Error  {
  String[] stored;
  int nStored=0; int nMax=20;
  Boolean hasError=false;
  int framesMax=120000;
  int alter;

  Error() {
   stored=new String[nMax];
  }

  public void put(String err) {
   if (nStored==nMax) return;
   stored[nStored]=err;
   nStored++;
   hasError=true;
   alter=0;
   render();
  }

  public void render() {
    if(!hasError) return;
    alter++;
    if (alter==framesMax) {
      hasError=false;
      return;
    }
    // Alpha is taken from the frames left, capped at 255, so the text fades only near the end.
    int ao=framesMax-alter;
    if (ao>255) ao=255;
    stroke(255);
    fill(250,250,30,ao);
    for (int i=0; i<nStored; i++) {
      text("error:"+stored[i],10,10+30*i);
    }
  }


} // error



 /**
  * Adapter that lets the dispatcher tic and render a GridHolder.
  */
 class GridHolderSignalReceiver extends SignalReceiver {
     GridHolder _receiver;

     GridHolderSignalReceiver(GridHolder m) {
         super("GridHolderSignalReceiver");
        _receiver = m;
     }

     public ResponseBool _tic( SignalDispatcher dispatcher) {
           _receiver.tic();
           return new ResponseBool(true,"GridHolderSignalReceiver._tic()");
       }

     public ResponseBool _render(SignalDispatcher dispatcher) {
            _receiver.render();
           return new ResponseBool(true,"GridHolderSignalReceiver._render()");
        }
 }// GridHoldersSignalReceiver


 /**
  * Start enlarges the view once; stop has nothing to undo and reports success.
  */
 class BiggerSwitch extends OnOffRemoteSwitch {
     GridHolder _that;

     BiggerSwitch(GridHolder n) {
         super("BiggerSwitch");
         _that = n;
     }
   // Remote
     @Override
     protected ResponseBool _doStop() {
         return new ResponseBool(true,"BiggerSwitch _doStop()");
     }

     @Override
     protected ResponseBool _doStart() {
       _that.bigger();
       return new ResponseBool(true,"Biggerswitch._doStart");
     }
 }// !BiggerSwitch

 /**
  * Start shrinks the view once; stop reports success.
  */
 class SmallerSwitch extends OnOffRemoteSwitch {
     GridHolder _that;

     SmallerSwitch(GridHolder n) {
         super("LotsSwitch");
         _that = n;
     }
   // Remote
     @Override
     protected ResponseBool _doStop() {
         return new ResponseBool(true,"SmallerSwitch _doStop()");
     }

     @Override
     protected ResponseBool _doStart() {
            _that.smaller();
            return new ResponseBool(true,"Smallerswitch._doStart");
     }
 }// !SmallerSwitch

 /**
  * Start asks the GridHolder to cut or reduce lots.
  */
 class LotsSwitch extends OnOffRemoteSwitch {
     GridHolder _that;

     LotsSwitch(GridHolder n) {
         super("LotsSwitch");
         _that = n;
     }
   // Remote
     @Override
     protected ResponseBool _doStop() {
         return new ResponseBool(true,"LotsSwitch _doStop()");
     }

     @Override
     protected ResponseBool _doStart() {
            _that.lots();
            return new ResponseBool(true,"Lotsswitch._doStart");
     }
 }// !LotsSwitch


 /**
  * Start meshes every lane.
  */
 class MeshSwitch extends OnOffRemoteSwitch {
     GridHolder _that;

     MeshSwitch(GridHolder g) {
         super("MeshSwitch");
         _that = g;
     }
     // Remote
     @Override
     protected ResponseBool _doStop() {
         return new ResponseBool(true,"MeshSwitch _doStop()");
     }

     @Override
     protected ResponseBool _doStart() {
            _that.mesh();
            return new ResponseBool(true,"MeshSwitch._doStart");
     }
 }// !MeshSwitch

 /**
  * Start solves every lane, which builds the corner curves that mesh and lots need.
  */
 class SolveSwitch extends OnOffRemoteSwitch {
     GridHolder _that;

     SolveSwitch(GridHolder g) {
         super("SolveSwitch");
         _that = g;
     }
     // Remote
     @Override
     protected ResponseBool _doStop() {
          return new ResponseBool(true,"SolveSwitch _doStop()");
     }

     @Override
     protected ResponseBool _doStart() {
            _that.solve();
        return new ResponseBool(true,"SolveSwitch._doStart");
     }
 }// !SolveSwitch


 /**
  * Box holding the node grid and the lanes built from it; construction loads the file and links
  * everything, and the menu switches call its solve, mesh, lots, bigger and smaller.
  */
 class GridHolder extends Box {
  PolygonBackBone grid;
  BahnVektoren bv;
  float _pixelProCm;
  float _cmProPixel;
  /**
   * Cycles through the lane chains; render advances it every 16 frames and it highlights the
   * current lane.
   */
  StrassenIterator _strassenIterator;

  int _counter=0;

  float visualScale = 1.0f;

  GridHolder(int xx,int yy, int bb,int hh) {
   super(xx,yy,bb,hh,"GridHolder");
   makeGrid();
  }

    public GridHolderSignalReceiver makeSignalReceiver() {
        return new GridHolderSignalReceiver(this);
    }

    public SmallerSwitch makeSmallerSwitch() {
        return new SmallerSwitch(this);
    }

    public BiggerSwitch makeBiggerSwitch() {
        return new BiggerSwitch(this);
    }

    public LotsSwitch makeLotsSwitch() {
        return new LotsSwitch(this);
    }

    public SolveSwitch makeSolveSwitch() {
        return new SolveSwitch(this);
    }

    public MeshSwitch makeMeshSwitch() {
        return new MeshSwitch(this);
    }


  public void tic() {
    bv.tic();
  }

  public int nMeshesLots() {
    return bv.nMeshesLots();
  }

  public int nMeshesPopa() {
    return bv.nMeshesPopa();
  }

  public int nMeshesStrassen() {
    return bv.nMeshesStrassen();
  }

  public int nMeshesBG() {
    return bv.nMeshesBG();
  }

  public Mesh getPopaMesh(int i) {
    return bv.getPopaMesh(i);
  }

  public Mesh getLotMesh(int i) {
    return bv.getLot(i).getMesh();
  }

  public Mesh getStrassenMesh(int i) {
    return bv.getBahnVektor(i).getStrassenMesh();
  }

  public Mesh getBGMesh(int i) {
    return bv.getBahnVektor(i).getBGMesh();
  }

   /**
    * The line is split at ':' and term 1 is read as pixels and term 3 as centimetres; 100 pixels
    * for 250 cm give 0.4 pixels per cm, which also becomes the global scale.
    */
   protected void _einlesenMassStab(String line) {
    String[] term= split(line,":");
    if(!term[0].equals("MassStab")) {
      error.put("Gridholder._einlesenMassStab(): Erwarte Mass-tab-Line, bekomme aber: "+line);    return;
    }

    float pixel = parseFloat(term[1]);
    float cm = parseFloat(term[3]);

    _pixelProCm = pixel/cm;
    _cmProPixel = cm/pixel;
    gPixelProCm=_pixelProCm;

   }

  public void solve() {
    bv.solve();
  }

  public void mesh() {
    bv.mesh();
  }

  public void lots() {
    bv.lots(_strassenIterator);
  }

  public void render() {
    _counter++;
    if (_counter>15) {
      _counter =0;
      _strassenIterator.next();
    }
    grid.render();
    bv.render();

    _strassenIterator.render();
   }

   /**
    * Zooms in by 0.2 and moves the view 100 pixels up and left.
    */
   public void bigger() {
    visualScale=visualScale+0.2f;
    gVisualScale=visualScale;
    globalShift.x = globalShift.x-100;
    globalShift.y = globalShift.y-100;

   }

    /**
     * Zooms out by 0.2, never below 0.2, and moves the view 100 pixels down and right.
     */
    public void smaller() {
    visualScale=visualScale-0.2f;
    if(visualScale<0.2f)visualScale=0.2f;
    gVisualScale=visualScale;
    globalShift.x = globalShift.x+100;
    globalShift.y = globalShift.y+100;

   }

   /**
    * Order matters: the file sets scale, nodes and connections, then lanes are built and linked,
    * the iterator is filled after linking because its seeds follow next links, and finally the
    * lane corners are corrected.
    */
   public void makeGrid() {
   PolygonBackBone g;
   BahnVektoren v;
   // The backbone covers the same rectangle and is shifted by its top-left corner, so node
   // coordinates from the file are relative to the grid's origin.
   g=new PolygonBackBone(
    (int)x,(int)y,
    (int)b,(int)h);

    g.setVisualScale(visualScale);
    g.setShift(x,y);

    _loadFromFile(g);

    v = g.makeBahnVektoren();
    v.findNeighbours();

    int n=v.nBahnVektoren(); int j;
    for (j=0; j<n; j++) {
        BahnVektor b;
        b= v.getBahnVektor(j);
        if (b.hasNext()) {
            if (b.isEqual(b.getNext())) {
                error.put("BahnVektor gefunden, der sein eigenes Next-Element ist");
            }
        }
    }

    _strassenIterator= new StrassenIterator();

    for (j=0; j<n; j++) {
        _strassenIterator.addBV(v.getBahnVektor(j));
    }

    Boolean hatGeklappt = false;
    int iVersuch=0;
    Boolean doTry=true;
    // correctPoints is repeated until it reports success or more than five attempts have run.
    while (doTry) {
        hatGeklappt = v.correctPoints();
        iVersuch++;
        if (hatGeklappt) {
            doTry = false; continue;
        }
        if (iVersuch > 5) doTry =false;
    }
    if(!hatGeklappt) {
        error.put("correction failed");
    }

    grid=g;
    bv=v;
   }

   protected void _loadFromFile(PolygonBackBone g) {
    String linesIn[]=loadStrings("./data/Streets.grid");
    String[] lines;
    int nLns=0;
    // Pass 1 keeps at most length-2 lines, so this array is large enough.
    lines=new String[linesIn.length-1];

     if(!linesIn[0].equals("StreetGrid 1.0")) {
                error.put("File has wrong format! "+linesIn[0]);
                return;
          }

    _einlesenMassStab(linesIn[1]);
    nLns=_pass1(g, 2, linesIn, lines);
    _pass2(g,lines, nLns);
   } // loadFromFile

   /**
    * Each kept line names the start node first and its targets from term 3 on; a line with only
    * two terms has no targets. Widths apply only to connections made after the GesamtBreite line
    * in file order.
    */
   protected void _pass2(PolygonBackBone g,String[] lines, int counter) {
    int i,j,n; String from,to; String t[],l;
     float breite=-1.0f;
     for (i=0; i< counter; i++) {
            l=lines[i];
            // "GesamtBreite"
            if (! (l.startsWith("GesamtBreite")) ) {
                t= split(l,",");
                from=t[0];
                n=t.length; n= n-3;
                for (j=0; j<n; j++) {
                 to=t[3+j];

                 if (to.equals("")) error.put("to ist empty Line: "+l);

                 g.makeConnection(from,to);
                }
            } else { // GesamtBreite
                t= split(l,":");
                g.setStrassenBreiteGesamtCM( parseFloat(t[1]) );
           }
     }

   }


 /**
  * Lines starting with // are skipped; a line with four or more comma terms creates a node at
  * terms 1 and 2, so "A,10,20,B" gives node A at (10,20); exactly three terms abort the pass and
  * return 0, and lines with fewer terms pass through unchanged.
  */
 protected int _pass1(PolygonBackBone g, int i0, String[] lines, String[] newLines) {
    int i,i1,nTerms;
    String l;
    String t[];
    int counter=0;

    i1=lines.length;
    for (i=i0; i<i1; i++) {
     l=lines[i]; // durchsuchen der Fundstelle in diesem String
            // Lines starting with // are dropped.
            if (l.startsWith("//")) continue;

            t= split(l,",");  // "A new Sublette Ave ,678,243,Fulton ,Washington ,Jackson "
           nTerms=t.length;
            if (nTerms>=3) {      // wenns 2 sind, muessen es notfalls Neigbours sein, also durchgehen lassen.
               if (nTerms==3) {  // 3 ist schlecht, dieser Node hat keine connection
                error.put("Ein Node hat keine Verbindungen in Line :" + str(i)+" "+l);
                return 0;
               }
               else g.makeNode(t[0],parseFloat(t[1]),parseFloat(t[2])  );
           } // if counter>=3
        newLines[counter]=l;
        counter++;
    }
    return counter;
 }// _pass1



} // gridHolder


/**
 * Holds every handshake not yet inspected; assertEmptyness reports leftovers with the first one's
 * name and message.
 */
class HandshakeRegistry {
  ArrayList<Handshake> _list = new ArrayList<Handshake>();

  public void assertEmptyness() {
    if (_list.size()!=0)
    error.put("HandshakeRegistry is not empty: "+str(_list.size())
    +" elements in list,"
    +"fist type is:"+_list.get(0).instanceName()
    +" "+_list.get(0)._msg
    );
  }

  public boolean register(Handshake h) {
    _list.add(h);
    return true;
  }

  public boolean unregister(Handshake h) {
    // Removes by equality, which for Handshake is identity.
    return _list.remove(h);
  }

  public boolean unregisterDeprecated(Handshake h) {
    Integer is= _findDeprecated(h);
    if (is < 0) {
       error.put("HandshakeRegistry: Cannot find element to unregister");
    return false;
    }

    // intValue selects remove by index rather than remove by object.
    _list.remove(is.intValue());
    return true;
  }

  public Integer _findDeprecated(Handshake h) {
    Integer i;
    for (i=0;i<_list.size(); i++) {
      if (h == _list.get(i)) return i;
    }
    return -1;
  }

}





/***************************************************
 ***************************************************

HandShakes sind Rueckmeldungen, die in der HandshakeRegistry geparkt werden

****************************************************
****************************************************/


class Handshake {
  /**
   * A handshake counts as failed until a subclass marks it OK.
   */
  boolean _failedHandshake = true;
  String _msg="";
  private String _instanceName="Handshake";


  /**
   * Each result object enters the global registry here and stays until ensure or value inspects
   * it.
   */
  Handshake(String name) {
    _instanceName=name;
    if (!globalHandshakeRegistry.register(this)) {
      error.put("Handshake().constructor: Kann mich nicht registrieren!");
    }
  }

  protected void _handshakeOK() {
      this._failedHandshake=false;
  }

  /**
   * Reports a failed result, then removes h from the registry.
   */
  public void _iWasInspected(Handshake h) {
    if (_failedHandshake) {
      error.put("Handshake() Failed: "+_msg);
    }

    if (!globalHandshakeRegistry.unregister(h) ) {
          error.put("Handshake()._iWasInspected(): Kann mich nicht de-registrieren!");
    }
  }

  public void ensure() {
    this._iWasInspected(this);
  }

  public String instanceName() {
      return this._instanceName;
  }

}// class Handshake


/**
 * Successful handshake, marked OK right after registering.
 */
class OK  extends Handshake {
    OK(String cName) { super("OK:"+cName);
        super._handshakeOK();
    }
    OK() {
        super("OK");
        super._handshakeOK();
    }

}


/**
 * Failed handshake carrying msg; ensure reports it.
 */
class FAILED extends Handshake {
  FAILED(String msg) {
     super("FAILED"); this._msg=msg;
  }
}



/**
 * Boolean result; value() on success removes it from the registry and returns the flag, on failure
 * reports the message and returns false without removing it.
 */
class ResponseBool  extends Handshake {
  boolean _value=false;

  ResponseBool(boolean b)     {
            super("ResponseBool");
            _doInit(b);
  }

  ResponseBool(boolean b,String name) {
        super("ResponseBool:"+name);
        _doInit(b);
  }

  public boolean value() {
    if (_failedHandshake) {
      error.put("ResponseBool failed: "+_msg);
      return false;
    }

    _iWasInspected(this);
    return this._value;
  }

  private void _doInit(boolean b) {
    this._value=b;
    _handshakeOK();
  }
}


/**
 * The parent constructor marks it OK, so the failed flag is set back to true afterwards.
 */
class FailedBool extends ResponseBool {

  FailedBool(String msg) {
        super(false,"FailedBool");
        this._msg=msg;
        this._failedHandshake=true;
  }
}






/************************************************************
**********************************************************
HotKeyVisible ************************************************
********************************************************* *************/

class HotKeyVisibleSignalReceiver extends SignalReceiver {
    /**
     * Adapter that forwards render events to a hotkey overlay.
     */
    HotKeyVisible _receiver;

    HotKeyVisibleSignalReceiver(HotKeyVisible s) {
        super("HotKeyVisibleSignalReceiver");
        this._receiver = s;
    }
    public ResponseBool _render(SignalDispatcher dispatcher) {
      _receiver.render();
      return new ResponseBool(true,"hotkeyVisibleSignalreceiver.render");
    }

}// !HotkeyVisibleSignalReceiver


/**
 * Shows the pressed key large in the window centre, shrinking one text-size step per frame from
 * 75; it subscribes itself when created and unsubscribes when the counter reaches 0, so no caller
 * needs to keep it.
 */
class HotKeyVisible   {
   String _showMe;
   int _counter = 75;
   HotKeyVisibleSignalReceiver _mySignalReceiver;

   HotKeyVisible(char c) {
    _showMe=str(c);
    _selfStart();
   }

   public void render() {
    if (_counter==0) {
        error.put("HotKeyVisible.render() wird gerufen, obwohl er unsubscribed sein sollte.");
        return;
    }

    _counter--;

    if (_counter==0) {
      _selfStop();
    }
    else {
      // The text size equals the counter and alpha is counter plus 25, after which the normal text
      // size is restored.
      textSize(_counter);
        fill(255,255,255,(_counter+25));
        text(_showMe,width/2,height/2);
        textSize(textHeight);
    }
   }


  private HotKeyVisibleSignalReceiver makeSignalReceiver() {
    _mySignalReceiver = new HotKeyVisibleSignalReceiver(this);
    return _mySignalReceiver;
  }


  private void _selfStart() {
    HotKeyVisibleSignalReceiver s = makeSignalReceiver();
    s.receiveRender();
    if (!gSignalDispatcher.subscribe(s).value()) {
            error.put("HotKeyVisible: Konnte SignalReceiver des HotKeyVisible nicht anschliessen");
    }
  }


   private void _selfStop() {
    if (!gSignalDispatcher.unsubscribe(this._mySignalReceiver).value()) {
    error.put("HotKeyVisible._selfKill(): could not unsubscribe at SignalDispatcher");
 }
  }

} // class HotKeyVisible  






  /**
   * Line defined by two copied points with percentage lookups; percentages outside 0 to 100 are
   * reported and clamped to the nearer end.
   */
  class ILine  extends Visible {

 PVector _von,_bis,_richtungsVektor;

 ILine(PVector v,PVector b) {
  super("ILine");
  _von=pvh.PVC(v,"Line.constructor");
  _bis=pvh.PVC(b,"Line.constructor");
  _richtungsVektor=pvh.PVC(_bis,"Line.constructor");
  _richtungsVektor.sub(_von);
 }

 public void render() {
  _renderline(_von,_bis);
 }

 /**
  * From (0,0) to (10,20), p = 25 gives (2.5,5).
  */
 public PVector getPoint(float p) {
  if(p< 0) { error.put("Line.getPoint(): Percent is less than zero: "+str(p)); return pvh.PVC(_von,"Line.getPoint");  }
  if(p>100) { error.put("Line.getPoint(): Percent is bigger than 100"); return pvh.PVC(_bis,"Line.getPoint"); }

  PVector v,rV;
  v=pvh.PVC(_von,"Line.getPoint");
  rV=pvh.PVC(_richtungsVektor,"Line.getPoint");
  rV.mult(p/100.0f);
  v.add(rV);

  return v;
 }

 public void renderPoint(float p,float r) {
  _renderCircle(getPoint(p),r);
 }

/**
 * nsample points evenly spaced including both ends; 3 samples give start, midpoint and end.
 */
public PVector[] sample(int nsample) {
    PVector etappe = pvh.PVectorClone(_bis,"Line.sample");
    etappe.sub(_von);
    etappe.div( parseFloat(nsample-1) );

    PVector[] linearSample = new PVector[nsample];
    linearSample[0] = pvh.PVectorClone(_von,"Line.sample");

    for (int i=1;i<nsample;i++) {
        linearSample[i]=pvh.PVectorClone(linearSample[i-1],"Line.sample");
        linearSample[i].add(etappe);
    }
    return linearSample;
}


} // class ILine


/**
 * Line with percentage lookups, sampling and intersection; _debugCode names the last caller in
 * error messages.
 */
class Line  extends Visible {

 PVector _von,_bis,_richtungsVektor;
 String _debugCode;

 Line(PVector v,PVector b) {
  super("Line");
  _von=pvh.PVC(v,"Line.constructor");
  _bis=pvh.PVC(b,"Line.constructor");
  _richtungsVektor=new PVector(_bis.x-_von.x,_bis.y-_von.y);
 }

 public Line shorter(float percent) {
    PVector newVon = getPoint(percent);
    PVector newBis = getPoint(100.0f-percent);
    return new Line(newVon,newBis);
 }

 public void render() {
  _renderline(_von,_bis);
 }

 public float lenPx()  {
  return pvh.skalarePVectorDistanz(_von,_bis,"Line.lenPx()");
 }

 public PVector getP0() { return new PVector(_von.x,_von.y); }
 public PVector getP1() {  return new PVector(_bis.x,_bis.y); }
 public PVector getRichtungsVektor() {
    return new PVector(_richtungsVektor.x,_richtungsVektor.y);
 }

 /**
  * The code is stored and appears in later error messages from getPoint as well.
  */
 public PVector getPoint(float p, String debugCode) {
   _debugCode=debugCode;
   return getPoint(p);
 }
 public PVector getPoint(float p) {
  if (p< 0) {
   error.put("Line.getPoint(): Percent is less than zero"+str(p)+" "+_debugCode);
  return pvh.PVC(_von,"Line.getPoint");
  }
  if (p>100) {
   error.put("Line.getPoint(): Percent is bigger than 100: "+str(p) +" "+_debugCode);
  return pvh.PVC(_bis,"Line.getPoint");
  }
  PVector v,rV;
  v=pvh.PVC(_von,"Line.getPoint");
  rV=pvh.PVC(_richtungsVektor,"Line.getPoint");
  rV.mult(p/100.0f);
  v.add(rV);

  return v;
 }

 public void renderPoint(float p,float r) {
  _renderCircle(getPoint(p),r);
 }

public PVector[] sample(int nsample) {
    PVector etappe = pvh.PVectorClone(_bis,"Line.sample");
    etappe.sub(_von);
    etappe.div( parseFloat(nsample-1) );

    PVector[] linearSample = new PVector[nsample];
    linearSample[0] = pvh.PVectorClone(_von,"Line.sample");

    for (int i=1;i<nsample;i++) {
        linearSample[i]=pvh.PVectorClone(linearSample[i-1],"Line.sample");
        linearSample[i].add(etappe);
    }
    return linearSample;
}

 /**
  * Null when the two segments do not cross within both.
  */
 public PVector cutPoint(Line second) {
    return cutHelper.schnittBerechnung(this,second);
 }// cutPoint


} // class Line
// ============================================

class Lot extends Visible {

 // Die beiden Strassenecken liegen direkt an der Strasse, Ecke3 und Ecke4 sind um die Tiefe versetzt
 //  4-------3
 //  |       |
 //  |       |
 //  1-------2
 PVector _EckeStrasse1,_EckeStrasse2,_Ecke3,_Ecke4,_mitte;

 /**
  * Sizes in cm with their pixel equivalents, converted with gPixelProCm when the lot is created.
  */
 float _depthCm=-1; float _lengthCm=-1;
 float _depthPx,_lengthPx;

 /**
  * Depth vector and the four outline lines built from the corners.
  */
 PVector _tiefenVektor;
 Line _tiefenLinieStart,_tiefenLinieEnd, _hinterLinie,_strassenLinie;
 Line[] _allLines;

 /**
  * _p1 to _p4 form the slightly shrunk quad used for drawing and overlap tests.
  */
 PVector _p1,_p2,_p3,_p4;
 Line _l1,_l2,_l3,_l4;
 /**
  * Temporary copy of the next lot's back corner while it replaces this lot's Ecke3.
  */
 PVector _correctionNext;
 Boolean _lotMade=false;

 /**
  * _doesOverlap marks lots still crossing another; _istEntartet marks a lot whose own edges cross.
  */
 Boolean _doesOverlap=false;
 Boolean _istEntartet=false;

 PVector _cutDetection;

 String _label;
 Boolean _renderLabel=false;

 Lot(float tief, float breit) {
   super("Lot");
   _depthCm=tief;
   _depthPx=_depthCm*gPixelProCm;
   _setDepthCm(tief);
   _setLengthCm(breit);
   _allLines= new Line[4];
 }

 public void clearOverlapFlag() {
    _doesOverlap=false;
 }

 /**
  * True when any of this lot's four shrunk edges crosses any of the other's, and both lots are
  * flagged; an already set flag returns true without retesting, so flags are cleared before each
  * full check.
  */
 public Boolean checkOverlap(Lot that) {
    if (_doesOverlap) return true; // ungeprueft, muss geloescht werden

    // Es wird bei beiden Lots das Flag gesetzt, auch wenn nur eines geloescht werden muss.

   int i,j;

      for (i=0; i<4; i++) {
       for (j=0; j<4; j++) {
          _cutDetection=this._allLines[i].cutPoint(that._allLines[j]);
          if (_cutDetection==null) continue;
          this._doesOverlap=true;
          that._doesOverlap=true;
          return true;
        }
      }

    return false;
 }

 /**
  * Must run before setShift, because setShift builds the geometry from these corners.
  */
 public void setStrassenGrenze(PVector s1, PVector s2) {
  _EckeStrasse1=pvh.PVectorClone(s1,"Lot.Constructor");
  _EckeStrasse2=pvh.PVectorClone(s2,"Lot.Constructor");
 }

 /**
  * Besides storing the shift this builds the whole lot geometry.
  */
 @Override
 public void setShift(float x,float y) {
  super.setShift(x,y);
  _doMake();
 }

 public void setLabel(String label) {
  _label=label;
  _renderLabel=true;
 }

 /**
  * Single quad from the two street corners and the two back corners, not from the shrunk drawing
  * quad.
  */
 public Mesh getMesh() {
  Mesh mesh;

 mesh = new Mesh(4);
 mesh.newPoint(this._EckeStrasse1);
 mesh.newPoint(this._EckeStrasse2);
 mesh.newPoint(this._Ecke3);
 mesh.newPoint(this._Ecke4);

 mesh.newPoly(0,1,2,3);
 return mesh;

 }

 protected void _setDepthCm(float th) {
  _depthCm=th;
  _depthPx=_depthCm*gPixelProCm;
 }

 protected void _setLengthCm(float lg) {
  _lengthCm=lg;
  _lengthPx=_lengthCm*gPixelProCm;
 }

 /**
  * Lots created one after another have consecutive ids.
  */
 public Boolean isNeighbour(Lot that) {
  return super._isOidNeighbour(that);
 }

 /**
  * When this lot's end side crosses the next lot's start side, this back corner is moved onto the
  * next lot's Ecke4 and the lines are rebuilt.
  */
 public void calcDepthCutWithNext(Lot that) {
  if (this._tiefenLinieEnd.cutPoint(that._tiefenLinieStart)==null) return;

  _correctionNext=pvh.PVectorClone(that._Ecke4,"Lot.calcDepthCutWithNext()");
  _Ecke3=_correctionNext;
  _correctionNext=null;
  _makeLines();
 }


 /**
  * The depth vector is perpendicular to the street edge; street corners (0,0) and (10,0) with
  * depth 20 give corners 3 (10,20) and 4 (0,20) and the centre (5,10).
  */
 protected void _doMake() {
 _tiefenVektor = pvh.PVectorDistanz(_EckeStrasse1,_EckeStrasse2,"Lot._doMake()");
 _tiefenVektor = pvh.PVectorNorm1(_tiefenVektor);
 _tiefenVektor = pvh.quer(_tiefenVektor);
 _tiefenVektor.mult(_depthPx);


 _Ecke3 = pvh.PVectorClone(_EckeStrasse2,"Lot._doMake"); _Ecke3.add(_tiefenVektor);
 _Ecke4 = pvh.PVectorClone(_EckeStrasse1,"Lot._doMake"); _Ecke4.add(_tiefenVektor);
 _mitte = new PVector(
                      _EckeStrasse1.x + _Ecke3.x,
                      _EckeStrasse1.y + _Ecke3.y
                     );
 _mitte.div(2);


 _makeLines();
 } // doMake

 /**
  * Builds the outline, shrinks it by 1 percent and checks that no edges cross.
  */
 protected void _makeLines() {
 _strassenLinie = new Line(_EckeStrasse1,_EckeStrasse2);
 _tiefenLinieEnd= new Line(_EckeStrasse2,_Ecke3);
 _hinterLinie = new Line(_Ecke3,_Ecke4);
 _tiefenLinieStart = new Line(_Ecke4,_EckeStrasse1);

 _makeLinesSmaller(1.0f);

 _lotMade=true; _doesOverlap=false;
 _checkEntartet();
 }// makeLines

 public Boolean entartet() {
   return _istEntartet;
 }

 /**
  * Each pair of edges is tested once; an edge trimmed 1 percent at both ends still crossing
  * another edge of the same lot marks the lot as degenerate, and LotBorderLines then removes it.
  */
 protected void _checkEntartet() {
    _istEntartet=false;
   int i,j;
   for (i=0; i<3; i++) {
      for (j=i+1; j<4; j++) {
         if ( this._allLines[i].shorter(1.0f).cutPoint(this._allLines[j]) != null) {
             _istEntartet=true;
             return;
         }
      }
   }

   return;
 }


 /**
  * Joins points p percent in from the ends of opposite sides and intersects these lines to get an
  * inset quad; for a 10 by 10 square at (0,0) with p = 1 the corners become (0.1,0.1), (9.9,0.1),
  * (9.9,9.9), (0.1,9.9), so lots sharing a side do not register as crossing.
  */
 protected void _makeLinesSmaller(float p) {
 _allLines[0]=_strassenLinie;
 _allLines[1]=_tiefenLinieEnd;
 _allLines[2]=_hinterLinie;
 _allLines[3]=_tiefenLinieEnd;

 PVector l1_20,l1_80; // Punkte auf Strasse, p% und (100-p)% von Ecke1
 PVector l2_20,l2_80;
 PVector l3_20,l3_80;
 PVector l4_20,l4_80;

 l1_20 = _strassenLinie.getPoint(p,"Lot._makeLinesSmaller()");
 l1_80 = _strassenLinie.getPoint(100.0f-p,"Lot._makeLinesSmaller()");

 l2_20 = _tiefenLinieEnd.getPoint(p,"Lot._makeLinesSmaller()");
 l2_80 = _tiefenLinieEnd.getPoint(100.0f-p,"Lot._makeLinesSmaller()");

 l3_20 = _hinterLinie.getPoint(p,"Lot._makeLinesSmaller()");
 l3_80 = _hinterLinie.getPoint(100.0f-p,"Lot._makeLinesSmaller()");

 l4_20 = _tiefenLinieStart.getPoint(p,"Lot._makeLinesSmaller()");
 l4_80 = _tiefenLinieStart.getPoint(100.0f-p,"Lot._makeLinesSmaller()");

 _l1 = new Line(l4_80,l2_20); _l1.setShift(this._shift.x,this._shift.y);
 _l2 = new Line(l1_80,l3_20); _l2.setShift(this._shift.x,this._shift.y);
 _l3 = new Line(l2_80,l4_20); _l3.setShift(this._shift.x,this._shift.y);
 _l4 = new Line(l1_20,l3_80); _l4.setShift(this._shift.x,this._shift.y);

 _p1 = _l1.cutPoint(_l4);
 _p2 = _l1.cutPoint(_l2);
 _p3 = _l3.cutPoint(_l2);
 _p4 = _l3.cutPoint(_l4);


 if(_p1==null) error.put("_p1 ist null");
 if(_p2==null) error.put("_p2 ist null");
 if(_p3==null) error.put("_p3 ist null");
 if(_p4==null) error.put("_p4 ist null");

  _allLines[0]= new Line(_p1,_p2);
 _allLines[1]= new Line(_p2,_p3);
 _allLines[2]= new Line(_p3,_p4);
 _allLines[3]= new Line(_p4,_p1);

 for (int i=0; i<4; i++) {
  _allLines[i].setShift(this._shift.x,this._shift.y);
 }


 } // makeLinesSmaller

 /**
  * Overlapping lots are drawn orange, others light green; the centre shows the label if set,
  * otherwise the object id.
  */
 public void render() {
  if (!_lotMade) return;

   if (_doesOverlap) {
     stroke(255,200,30);
     fill(255,200,200,200);
   } else {
     stroke(180,255,180);
     fill(180,255,180,50);
   }

  if (_p1!=null) _renderQuad(_p1,_p2,_p3,_p4);
  noFill();

  if (_cutDetection!=null) {
   _renderCircle(_cutDetection,0.75f);
  }

  if (_correctionNext !=null) {
   _renderCircle(_correctionNext,0.75f);
  }

  if (_renderLabel) {
    _renderText(_label,_mitte.x,_mitte.y);
  } else {
    _renderText(str(this._oid),_mitte.x,_mitte.y);
  }

 } // render



} // class Lot =========================

// =================================================================================

/* Objekt wird mit den Grenzen des Strassennetzes gefuellt

 Holt sich die Strassengrenze
 Bildet einen "Tiefenvektor" unter 90Grad und geht auf die Grundstueckstiefe raus
 Bildet Verbindungslinien an die jeweils gegenueberliegenden Ecken

*/


 class LotBorderLines  extends Visible {

   /**
    * Two border pieces per lane: the straight edge from the previous corner's end to this corner's
    * start, and the chord across this corner.
    */
   Line[] lotBorder;
   int nBorders=0,nBordersMax=-1;

    Lot[] lot;
   /**
    * Lot width 500 cm and depth 900 cm, converted to pixels in the constructor.
    */
   float lotBreiteCm=500, lotTiefeCm=900;
   float lotBreitePx=-1.0f, lotTiefePx=-1.0f;

   /**
    * Hard limit on lots; makeLots stops with an error when it is reached.
    */
   int nLotsMax=1000,nLots=0 ;

   Boolean _weHaveOverlaps = false;

   /**
    * Indices of lots still overlapping; null before the first full check and after a narrowed
    * check finds none.
    */
   UniqueIntegers _indexCollector;


   LotBorderLines(int maxBorders) {
      super("LotBorderLines");
      this.lotBorder= new Line[maxBorders];
      nBordersMax=maxBorders;
      lot = new Lot[nLotsMax];


      lotBreitePx=lotBreiteCm*gPixelProCm;
      lotTiefePx=lotTiefeCm*gPixelProCm;
   }

   public int nLots() {
    return this.nLots;
   }

   public Lot getLot(int i) {
    return lot[i];
   }

   /**
    * Each visit fills two slots, so a capacity of four per lane leaves room.
    */
   public void visit(BahnVektor b) {
      if (nBorders == nBordersMax ) {
         error.put("LotBorderLines.visit(): full");
         return;
      }
          this.lotBorder[nBorders]= new Line(b.kurvenAusleitungPrevious(),b.kurvenEinleitung());
          lotBorder[nBorders].setShift(this._shift.x,this._shift.y);
          nBorders++;

              if (nBorders == nBordersMax ) {
         error.put("LotBorderLines.visit(): full");
         return;
      }
      lotBorder[nBorders]= new Line(b.kurvenEinleitung(),b.kurvenAusleitung());
      lotBorder[nBorders].setShift(this._shift.x,this._shift.y);
      nBorders++;
   }


      /**
       * Each border gets floor(length/width) lots spread evenly over 99.9 percent of it, keeping
       * the last end below getPoint's 100 limit; a 1250 pixel border with 500 pixel lots gives two
       * lots, from 0 to 49.95 and from 49.95 to 99.9 percent.
       */
      public void makeLots() {
         int i,j,nlotAnteile;
         float d;
         float p1,p2;
         PVector ecke1,ecke2;

         for (i=0; i<nBorders; i++) {
              d=this.lotBorder[i].lenPx();
              nlotAnteile=floor(d/(this.lotBreitePx));

              for (j=0; j< nlotAnteile; j++) {
                     if (nLots==nLotsMax) {
                        error.put("LotBorderLines.makeLots(): too many lots: "+str(nLots)); return;
                     }

                     p1=99.9f/nlotAnteile;
                     p2=p1*j;
                     p1=p1+p2;

                     ecke1=lotBorder[i].getPoint(p2,"LotBorderLines.makeLots.start");
                     ecke2=lotBorder[i].getPoint(p1,"LotBorderLines.makeLots.stop");

                     lot[nLots]=new Lot(lotTiefeCm, lotBreiteCm);
                     lot[nLots].setStrassenGrenze(ecke1,ecke2);

                     nLots++;
              }
         }

         // Setting the shift builds each lot's geometry, which the depth cut between neighbours
         // then needs.
         for (i=0; i<nLots; i++) {
            lot[i].setShift(this._shift.x,this._shift.y);
         }

         for (i=0; i<(nLots-1); i++) {
            lot[i].calcDepthCutWithNext(lot[i+1]);
        }

       // Starts the reduction that tic performs one step per frame.
       _weHaveOverlaps=true;




      } // makeLots


  public void tic() {
    if (this._weHaveOverlaps) _reduceLots();
  }

  /**
   * One lot is removed per frame: first any degenerate lot, otherwise a random overlapping one;
   * when the narrowed list empties, the next frame rebuilds the full list, and only an empty full
   * list stops the reduction.
   */
  protected void _reduceLots() {
    int i;
    i=0; while (i<nLots) {
       if ( this.lot[i].entartet()) {
          _deleteLot(i);
          return;
       }
       i++;
    }

   if (this._indexCollector==null)  _neuAufbauIndexCollector();
      else _smallCheckOverlaps();

    // Jetzt gleich loeschen
    this._deleteRandomLot();
  }

  /**
   * Clears all flags, then tests each listed lot against every other lot and keeps only those that
   * still overlap.
   */
  protected void _smallCheckOverlaps() {
     int i,j,n,nO;

     n=_indexCollector.nElements();

     UniqueIntegers narrow;

     for (i=0;i<nLots; i++) {
        this.lot[i].clearOverlapFlag();
     }

     narrow=new UniqueIntegers(n);

     for (i=0; i<n; i++) {
         nO = this._indexCollector.get(i);
         for (j=0; j<nLots; j++) {
            if (j==nO) continue;
            if (this.lot[nO].checkOverlap(lot[j] )) {
                 narrow.add(nO);
            }
         }
     }

    this._indexCollector = narrow;
    if (_indexCollector.nElements()==0) this._indexCollector=null;

    return;
  }

  /**
   * Tests every pair once; only the lower index of an overlapping pair is recorded.
   */
  protected void _neuAufbauIndexCollector() {
    int i,j;
     _indexCollector=new UniqueIntegers(nLots);

        for (i=0;i<nLots; i++) {
                this.lot[i].clearOverlapFlag();
         }

          for (i=0; i<(nLots-1); i++) {
            for (j=i+1; j<nLots; j++) {
              if (this.lot[i].checkOverlap(this.lot[j])) {
                    _indexCollector.add(i);
              }
            }
      }
  }

  protected void _deleteRandomLot() {
    if(this._indexCollector==null) return;
    int n =     this._indexCollector.nElements();
    if (n > 0) this._weHaveOverlaps = true;
    if (n>0) {
        _deleteLot( _indexCollector.getRandom() );
        return;
    }
    this._weHaveOverlaps=false;
    return;
  }


  /**
   * Shifts later lots down and rebuilds the index list so it still points at the same lots; list
   * {2,5,7} after deleting lot 5 becomes {2,6}.
   */
  public void  _deleteLot(int i) {
      int j;

      j=i; while(j < nLots-1) {
          lot[j] = lot[j+1];
          j++;
      }
      nLots--;

      if ( this._indexCollector!=null) {
       int n,n2;
       n=_indexCollector.nElements();
       UniqueIntegers u2 = new UniqueIntegers(n);
       for (j=0; j<n; j++) {
        n2 = _indexCollector.get(j);
        if (n2 == i) continue;
        if (n2 > i) n2=n2-1;
        u2.add(n2);
       }
       _indexCollector=u2;
      return;
     }
  }

   /**
    * Once lots exist only they are drawn; before that the border lines are drawn thick.
    */
   public void render() {

      if (nLots > 0) {
        int i;
        for (i=0; i<nLots; i++) {
          lot[i].render();
        }
        return;
      }

  strokeWeight(3.0f);

  int i;
  for (i=0; i<this.nBorders; i++) {
   lotBorder[i].render();
  }
  strokeWeight(1.0f);
     }
} // class LotBorderLines



/**
 * Points plus polygons stored as index tuples; each polygon also gets outline lines for drawing,
 * so its points must be added before newPoly names them. Capacity is max points and max polygons,
 * with four times as many lines.
 */
class Mesh  extends Visible {
 PVector[] _plist;
 Quad[] _polygon;
 Line[] _lines;

 int _nLines,_nLinesMax;
 int _nmax,_n,_nQuads;

 Mesh(int max) {
  super("Mesh");
  _nmax=max;
  _nLinesMax=4*_nmax; _nLines=0;

  _plist = new PVector[_nmax];
  _polygon=new Quad[_nmax];
  _lines=new Line[_nLinesMax];

  _n=0; _nQuads=0; _nLines=0;
 }

 public int nPoints() {
     return this._n;
 }

 public int nQuads() {
     return this._nQuads;
 }

 public Quad getQuad(int i) {
    return this._polygon[i];
 }

 public PVector getPoint(int i) {
    return new PVector(this._plist[i].x, this._plist[i].y);
 }

 public void render() {
  int i;

  for (i=0; i<this._nLines; i++)  { this._lines[i].render(); }
  for ( i=0; i < this._n; i++) _renderCircle(this._plist[i].x,this._plist[i].y ,0.25f);
 }

 /**
  * A triangle is stored with -1 as its fourth index.
  */
 public void newPoly(int o0, int o1, int o2) {
    this.newPoly(o0, o1,  o2, -1);
 }

 public void newPoly(int o0, int o1, int o2, int o3) {
  if (this._nQuads == this._nmax) {error.put("Mesh.newPoly(): Mesh is full"); return; }
  this._polygon[this._nQuads]=new Quad(o0, o1,o2,o3);
  this._makeLines(this._nQuads);
  this._nQuads++;
 }


 public void newPoint(PVector p1) {
  if (this._n==this._nmax) {   error.put("Mesh.newPoint(): Mesh is full");   return;  }
  // Points are copied in 2D, so any z is dropped.
  this._plist[this._n]=pvh.PVectorClone(p1,"Mesh.newPoint");
  this._n++;
 }

 /**
  * Adds the polygon's closed outline, three edges for a triangle and four for a quad.
  */
 protected void _makeLines(int nQuad) {
  int i1 = this._polygon[nQuad].get0();
  int i2 = this._polygon[nQuad].get1();

  this._add1Line(new Line(_plist[i1],_plist[i2]));

  i1 = _polygon[nQuad].get1();
  i2 = _polygon[nQuad].get2();

  _add1Line(new Line(_plist[i1],_plist[i2]));


  if (_polygon[nQuad].get3()==-1) {
   i1 = _polygon[nQuad].get2();
   i2 = _polygon[nQuad].get0();
   _add1Line(new Line(_plist[i1],_plist[i2]));
   return;
  } else {
   i1 = _polygon[nQuad].get2();
   i2 = _polygon[nQuad].get3();
   _add1Line(new Line(_plist[i1],_plist[i2]));

   i1 = _polygon[nQuad].get3();
   i2 = _polygon[nQuad].get0();
   _add1Line(new Line(_plist[i1],_plist[i2]));
  }


 }

 protected  void _add1Line(Line l) {
  if (_nLines == this._nLinesMax) {
   error.put("Mesh is full");
   return;
  }
  _lines[_nLines]=l;
  _lines[_nLines].setShift(this._shift.x,this._shift.y);
  _nLines++;
 }


} // class Mesh ==========================================


 /**
  * Mesh whose points take their z from the current set_z value, so callers switch z between
  * newPoint calls.
  */
 class Mesh3d  extends Mesh {
    float _z=0.0f;

    Mesh3d(int nmax) {
        super(nmax);
    }

    @Override
    public void newPoint(PVector p1) {
        if (this._n==this._nmax) {   error.put("Mesh3d.newPoint(): Mesh is full");   return;  }
        this._plist[this._n]=new PVector(p1.x,p1.y,this._z);
        this._n++;
    }

    @Override
     public PVector getPoint(int i) {
        PVector p = this._plist[i];
         return new PVector(p.x,p.y,p.z);
     }

    public void set_z(float z) {
        this._z=z;
    }
 }


 // Schreibt Meshes ueber den VrmlExporter in eine VRML-Datei
 class MeshExporter  {
     /**
      * Wraps the VRML writer; each startParent opens a group, each exportMesh writes one shape,
      * finishAll saves the file.
      */
     VrmlExporter _exp;

     MeshExporter(String fname)    {
         _exp = new VrmlExporter("streets.vrml");
     }

     public void startParent(String name,int nChildren) {
         _exp.newMesh(name);
     }

     public void finishParent() {
         _exp.finishMesh();
     }

     public void exportMesh(String fname, Mesh m)   {
         int i;

         _exp.newShape();
         _exp.beginGeometry(fname);

         _exp.beginPoints();
         for (i=0; i<m.nPoints(); i++) {
           _exp.addPoint( m.getPoint(i) );
         }
         _exp.finishPoints();

         _exp.beginPolygons();
         for (i=0; i<m.nQuads(); i++) {
          _exp.addPolygon(m.getQuad(i));
         }
         _exp.finishPolygons();

         _exp.finishGeometry();
         _exp.finishShape();

     }

     public void finishAll() {
      _exp.finishAll();
     }

 }// MeshExporter



  class MenuItem    {
  /**
   * Countdown for the automatic switch-off; with a lifetime of 0 it never fires.
   */
  CountDown _timer=null;
  int _autoOfftime=0;
  char keyValue;
  String label;
  PVector location;
  Box _box;

  Remote _cmd;
  /**
   * Reflects whether the last activate reported success.
   */
  boolean _cmdIsStarted = false;


  MenuItem(char c, String l) {
   keyValue=c; label=l;
   _cmd=null;
   _timer=new CountDown(0);
  }

  public boolean isEnabled() {
    if (_cmd==null) return false;
    return _cmd.isEnabled();
  }

  public boolean add(Remote cmd) {
   if (_cmd!=null) {
       error.put("MenuItem.add(command): Das Item "+label+" hat schon ein Command");
    return false;
   }
   _cmd=cmd;
   return true;
  }

  public boolean isLabel(String test ) {
   if (label==test) return true;

   return false;
  }

  /**
   * Fails when nothing is running; otherwise deactivates the command and clears the started flag
   * only on success.
   */
  public ResponseBool itemActivityEnds() {
    if (!_cmdIsStarted) {
      return new FailedBool("MenuItem: "+label+".itemActivityEnds() es ist gar kein command gestartet");
    }
    if (!_cmd.deactivate().value()) {
        return new ResponseBool(false,"MenuItem.ItemActivityEnds");
    }
    _cmdIsStarted=false;
    return new ResponseBool(true,"MenuItem.ItemActivityEnds");
  }

  /**
   * Refuses when already running or without a command; on success a fresh countdown starts if the
   * item has a lifetime.
   */
  private ResponseBool itemActivityStarts() {
    if (_cmdIsStarted) {
        return new FailedBool("MenuItem: "+label+".startCommand(): ist schon gestartet");
    }

    if (_cmd == null) {
        return new FailedBool("MenuItem: "+label+".startCommand(): hat kein Startcommand");
    }


    _cmdIsStarted = _cmd.activate().value();

    if (!_cmdIsStarted) {
          return new ResponseBool(false,"MenuItem.ItemActivityStarts");
    }


    if ( _autoOfftime > 0) {
      _timer=new CountDown(_autoOfftime);
    }

    return new ResponseBool(true,"MenuItem.ItemActivityEnds");
  }


  public boolean isStarted() {
   return this._cmdIsStarted;
  }

  public void setLifeTime(int lt) {
   _timer = new CountDown(lt);
   this._autoOfftime=lt;
  }

  /**
   * True on the one frame when the lifetime runs out.
   */
  public boolean tic() {
   return _timer.tic();
  }

  public char getKey() {   return this.keyValue;  }
  public String getLabel() {   return this.label;    }
  public Box getBox() {   return this._box;  }
  public PVector getLocation() {    return this.location;   }


  /**
   * The box is both the drawn frame and the click area.
   */
  public void setLocation(float x, float y, float w, float h) {
    this.location = new PVector(x,y);
    this._box=new Box(x,y,w,h,this.label);
    this._box.setColor(255,255,255,50);
  }

  } // MenuItem


// Receiver fuer ModeMenu
class ModeMenuSignalReceiver extends SignalReceiver {
    /**
     * Adapter that forwards key, mouse-up and render events to the menu and always reports
     * success.
     */
    ModeMenu _receiver;

    ModeMenuSignalReceiver(ModeMenu m) {
        super("ModeMenuSignalReceiver");
        this._receiver=m;
    }
    public ResponseBool _key(char c,SignalDispatcher dispatcher) {
        this._receiver._keyIsPressed(c);
        return new ResponseBool(true);
    }

    public ResponseBool  _mouseUp(SignalDispatcher dispatcher) {
        this._receiver.mouseUp();
        return new ResponseBool(true);
    }

    public ResponseBool _render(SignalDispatcher dispatcher) {
        this._receiver.render();
        return new ResponseBool(true);
    }

}// !ModemenuSignalReceiver


 /**
  * Items laid out in cells of _width by _height, wrapping at the window width; at most one item is
  * active at a time.
  */
 class ModeMenu  {
  ArrayList<MenuItem> modes;
  MenuItem _lastAddedItem;
  int _n;
  int _currentMode=-1;
  int myColor=color(255,255,255,50);
  int _height=textHeight;
  /**
   * Seven text heights wide, 126 pixels at height 18.
   */
  int _width=_height*7;
  String _menuName;

  int _lcx,_lcy; // lastCreatedElementXY  - eigentlich nur fuer die Navigation
 PVector _offset=new PVector(0,0);

 boolean _showHotKey = true;


  ModeMenu(String name) {
   modes=new ArrayList<MenuItem>();
   _menuName=name;
  }

    public ModeMenuSignalReceiver makeSignalReceiver() {
      return  new ModeMenuSignalReceiver(this);
    }

  public void setOffset(float x,float y) {
    _offset.x=x;
    _offset.y=y;
  }

  public void keyIsPressed() {
   this._keyIsPressed(key);
  }

  /**
   * Pressing the key of the running item does nothing; otherwise the key is shown large and the
   * menu switches to that item.
   */
  private void _keyIsPressed(char ckey) {
   int i;
   for (i=0; i<modes.size(); i++  ) {
     if  (ckey==modes.get(i).getKey()) {
      // nix zu tun, wenn die Taste schon laeuft !
      if (_currentMode != -1) {
         if (ckey==modes.get(_currentMode).getKey()) {return;}
      }

      if (_showHotKey) _doShowHotKey(ckey);


      if (!_doSwitchMode(i).value()) return;
     }
   }

  }

   private void _doShowHotKey(char c) {
     new HotKeyVisible(c);
   }

  /**
   * Attaches the command to the item created by the last add(char,String), so that call must come
   * first.
   */
  public void add(Remote cmd) {
   if (!_lastAddedItem.add(cmd)) {
    error.put("ModeMenu.add(command): Fehler!");
   }

  }

  /**
   * A new row starts when the next cell would pass the window width; at 1200 pixels and width 126
   * nine items fit per row.
   */
  public void add(char c, String l) {
   MenuItem menuItem = new MenuItem(c, l);
   modes.add(menuItem);
   _lastAddedItem=menuItem;

   if ( (_lcx+1)*_width > width ) {
     _lcx=0; _lcy++;
   }

   menuItem.setLocation(_offset.x+_lcx*_width,_offset.y+_lcy*_height,_width,_height);
   _n++; _lcx++;
  }

  /**
   * Gives the most recently added item a lifetime in frames.
   */
  public void popout(int lifetime) {
   modes.get(modes.size()-1).setLifeTime(lifetime);
  }

  public void render() {
   this._renderModes();
   this._renderCurrentMode();
  }

  /**
   * A click inside an item's box acts like its key, without the large hotkey display.
   */
  public void mouseUp() {
   int i;
   MenuItem m;
   Box b;


   for(i=0;i<modes.size(); i++) {

        m=modes.get(i);
        b=m.getBox();
        if  ( ! b.isMouseInside()) continue;
        _showHotKey = false;
        this._keyIsPressed(m.getKey());
        _showHotKey = true;
        return;
    }
  }


  /**
   * Labels and keys are drawn only for enabled items.
   */
  private void _renderModes() {
   int i;
   MenuItem t;
   PVector loc;

   for (i=0; i<modes.size(); i++) {
    t=modes.get(i);
    loc= t.getLocation();
    noFill();
    t.getBox().render();
    if (t.isEnabled()) {
        fill(50,50,50,100);
        text(t.getLabel(),loc.x,loc.y+_height);
        text(t.getKey(),loc.x+_width-_height,loc.y+_height);
    }
   }

  }

    public void buildMessageItem(char hotKey, String label, String msg, String name, OnOffable recv) {
        this.add(hotKey,label);
        this.add(new Message(name,recv,msg));
    }



 /**
  * Highlights the running item and ticks its countdown; when that fires the item is switched off.
  */
 private void _renderCurrentMode() {
   MenuItem m;
   PVector loc;

   if (this._currentMode < 0) return;

   m=modes.get(this._currentMode);
   loc=m.getLocation();

   fill(80,120,80,50);
   noStroke();
   rect(loc.x,loc.y,this._width,this._height);

   if (m.tic()) {
     ResponseBool handshake = this._doSwitchMode(-1);
     if (!handshake.value()) {
         error.put("ModeMenu._renderCurrentmode(): konnte Modus nicht automatisch abschalten:"+m.getLabel()+" "+handshake.instanceName());
     }
   }
 }


  /**
   * The running item is stopped first; i = -1 only stops it, and when the new item fails to start
   * _currentMode stays -1.
   */
  private ResponseBool _doSwitchMode(int i) {
    MenuItem m;

    if (this._currentMode != -1)  {
      m=modes.get(this._currentMode);
      if (m.isStarted()) {
          if (!m.itemActivityEnds().value()) {
                 return new ResponseBool(false,"ModeMenu._doSwitchMode1");
          }
          this._currentMode = -1;
      } else {
         error.put("ModeMenu _doSwitchMode(): running MenuItem is not started");
         this._currentMode = -1;
      }
    }

    // Falls i==-1 wird nur das laufende MenuItem deaktiviert
    if (i==-1) {
      return new ResponseBool(true,"ModeMenu._doSwitchMode2");
    }

    m=modes.get(i);
    if (!m.itemActivityStarts().value()) {
        return new ResponseBool(false,"ModeMenu._doSwitchMode3");
    }

    this._currentMode=i;

    return new ResponseBool(true,"ModeMenu._doSwitchMode4");
  }

    public void finish() {

    }


 } // ModeMenu



  /**
   * Issues 1, 2, 3 and so on; no number is returned twice.
   */
  class Nummernkasten {
     int _current = 0;

     public int abreissen() {
       _current++;
       return _current;
     }

 } // nummernkasten


// Remote Command


  class Remote  {
  /**
   * Base command; activate and deactivate fail until a subclass overrides them, and a disabled
   * command refuses to switch.
   */
  OnOffable _receiver;
  String _name;
  boolean _enabled = true;

  Remote(String name, OnOffable i) {
    _receiver=i;
    _init(name,true);
  }

  Remote(String name) {
    _init(name, false);
    _receiver=null;
  }

  /**
   * Warns when a receiver is expected but missing, except for the empty switch, which passes null
   * on purpose.
   */
  private void _init(String name,Boolean hasReceiver) {
        _name=name;
        if (_receiver==null && hasReceiver && !_name.equals("emptyOnOffRemoteSwitch")) {
          error.put("Remote: "+_name+" hat keinen Receiver");
        }
  }

   public void enable() {       _enabled = true;     }
   public void disable() {         _enabled=false;     }
   public boolean isEnabled() { return _enabled; }

  public ResponseBool activate() {
    return new FailedBool("Remote.activate(): To be overwritten");
  }

  public ResponseBool deactivate() {
   return new FailedBool("Remote.deactivate(): To be overwritten");
  }


} // class remote





/**
 * Command whose activation sends a fixed message string to its receiver.
 */
class Message  extends Remote {
 String _msg;

 Message(String name, OnOffable receiver, String m) {
  super(name, receiver);
  _msg=m;
 }

 public ResponseBool activate() {
  return _receiver.msg(_msg);
 }

 public ResponseBool deactivate() {
    return new ResponseBool(true,"Message");
 }
}


/**
 * Switch that needs no receiver and always reports success.
 */
class EmptyOnOffRemoteSwitch  extends OnOffRemoteSwitch {
    EmptyOnOffRemoteSwitch(String name) {
        super("emptyOnOffRemoteSwitch", null);
    }

    public boolean isEnabled() { return true; }

    public ResponseBool activate() { return new ResponseBool(true); }
    public ResponseBool deactivate() { return new ResponseBool(true); }
}


class OnOffRemoteSwitch    extends Remote {
 /**
  * Tracks whether the switch is running so a second start or stop is refused.
  */
 boolean _hasStarted = false;

    OnOffRemoteSwitch(String name, OnOffable recv) {
        super(name,recv);
    }

    OnOffRemoteSwitch(String name) {
        super(name);
    }

    @Override
 public ResponseBool deactivate() {
  if (!_enabled) return new ResponseBool(false,"OnOffRemoteSwitch.deactivate");

  if (!_hasStarted) {
   return new FailedBool("Command"+_name+" is stopped already");
  }
  _hasStarted = false;
  return _doStop();
 }

 //Hier wird nur gesteuert, ob die Verbindungen an die Receiver gerade aktiv oder passiv sind
 public ResponseBool activate() {

     // A disabled switch reports false without changing its state; otherwise the state flips
     // before _doStart runs.
     if (!_enabled) return new ResponseBool(false,"OnOffRemoteSwitch.activate");

     if (_hasStarted) {
          return new FailedBool("OnOffRemoteSwitch:"+_name+"is started already");
      }
      _hasStarted=true;
      return _doStart();
 }

 /**
  * Default stop and start forward to the receiver; the menu switches override both.
  */
 protected ResponseBool _doStop() {
     return _receiver.stop();
 }

 protected ResponseBool _doStart() {
    if (!_receiver.start().value()) return new ResponseBool(false,"OnOffRemoteSwitch._doStart");
    return new ResponseBool(true,"OnOffRemoteSwitch._doStart");
 }

}



/**
 * Receiver of remote commands; each method fails until overridden.
 */
class OnOffable  extends Subscriber {
    String _name;

   OnOffable(String name) {
       super(name);
       _name = "OnOffable:"+name;
   }

 public ResponseBool msg(String msg) {
  return new FailedBool(_name + ":To be filled with code, if different commands possible");
 }

 public ResponseBool start() {
   return new FailedBool(_name + "To be filled with code, if only one command possible");
 }

 public ResponseBool stop()  {
   return new FailedBool(_name +"To be filled, to end the command");
 }
} // class OnOffable



// Minimalanforderung an eine Rechenklasse beim Zeichnen sind Punktoperationen
// da Processing-IDE dies nicht kann reimplementiere ich mal die Klasse

 class PVHelper {

 // Liefert eine Kopie des Punktes, der naeher an test liegt
 public PVector chooseCloserPoint(PVector test,PVector va,PVector vb) {
    if (skalarePVectorDistanz(test,va, "PVHelper.chooseCloserPoint()") <
        skalarePVectorDistanz(test,vb, "PVHelper.chooseCloserPoint()") ) {
            return new PVector(va.x,va.y);
        }
    return new PVector(vb.x,vb.y);
 }

 /**
  * Short alias for PVectorClone.
  */
 public PVector PVC(PVector v,String m) {
   return PVectorClone(v,m);
 }

 /**
  * A null input is reported and replaced by (0,0) so callers can go on; the copy is 2D only.
  */
 public PVector PVectorClone(PVector v, String debugInfo) {
  if (v==null) {
   error.put("cloneMe is null, caller:"+debugInfo);
   return new PVector(0,0);
  }
  return new PVector(v.x,v.y);
 }

  /**
   * Returns a copy scaled to length 1.
   */
  public PVector PVectorNorm1(PVector v) {
   PVector n = new PVector(v.x,v.y);
   n.div( sqrt(v.x*v.x+v.y*v.y) );
   return n;
  }

  /**
   * Quarter turn; (1,0) becomes (0,1).
   */
  public PVector quer(PVector p) {
   return new PVector(-p.y,p.x);
  }

  public float skalarePVectorDistanz(PVector v0,PVector v1,String m) {
   PVector d;
   d=PVectorDistanz(v0,v1,m);
   return sqrt(d.x*d.x+d.y*d.y);
  }

    /**
     * Vector from p0 to p1, computed on a copy of p1.
     */
    public PVector PVectorDistanz(PVector p0,PVector p1,String m) {
    PVector v;

    v = PVectorClone(p1,"PVHelper.PVectorDistanz called by "+m);

    v.sub(p0);
    return v;
   }

  // Gibt den Winkel zurueck, um den v1 gegen v0 gedreht werden muss
  public float PVectorWinkel(PVector v0, PVector v1) {
   // Both angles get the same quarter-turn offset, which cancels, and the difference is wrapped
   // into the range -PI to PI; (1,0) to (0,1) gives +1.571, while (-1,0) to (0,1) gives -1.571.
   float wR;

   wR = atan2(v0.y,v0.x);

   wR = wR + HALF_PI;
   if (wR > PI )  {
    wR= wR-TWO_PI;
   }

   float xR;
   xR = atan2(v1.y,v1.x);
   xR = xR + HALF_PI;
   if (xR > PI) xR = xR - TWO_PI;

   wR= xR-wR;
   if (wR>PI) {
     wR = wR-TWO_PI;
   }
   else if (wR< -PI) {
    wR = wR+TWO_PI;
   }

   return wR;
  }


 } //pvector-helfer-Klasse


 /**
  * Arrow over the middle of the given vector: the shaft runs from 10 to 90 percent, the head base
  * sits at 80 percent, 2.5 percent of the length to each side; for (100,0) from the origin that is
  * (10,0) to (90,0) with head corners (80,±2.5).
  */
 class Pfeil   extends Visible  {
  PVector loc0,loc1,loc1a,loc1b;
  int myColor;

  Pfeil(PVector l0,PVector laenge) {
   super("Pfeil");
   PVector laengsV=new PVector(laenge.x,laenge.y);
   PVector laengsV2=new PVector(laenge.x,laenge.y);
   PVector breiteV=new PVector(laenge.x,laenge.y);

   laengsV.mult(0.9f);
   laengsV2.mult(0.7f);
   breiteV.mult(0.1f);

   loc0=new PVector(l0.x,l0.y);
   loc1=new PVector(loc0.x,loc0.y);
   loc0.add(breiteV);
   loc1.add(laengsV);

   PVector hV=new PVector(-laenge.y,laenge.x); // Hilfsvektor
   hV.mult(0.025f);


   loc1a=new PVector(loc0.x+laengsV2.x,loc0.y+laengsV2.y);
   loc1b=new PVector(loc1a.x,loc1a.y);
   loc1a.add(hV);
   loc1b.sub(hV);

  }

  public void setColor(int red,int green, int blue) {
   myColor=color(red,green,blue);
  }

  /**
   * Shifts every arrow point by the same vector.
   */
  public void move(PVector move) {
   loc0.add(move);
   loc1.add(move);
   loc1a.add(move);
   loc1b.add(move);
  }

  public void render() {
   stroke(myColor);
   _renderline(loc0,loc1);
   _renderline(loc1,loc1a);
   _renderline(loc1,loc1b);
   _renderline(loc1a,loc1b);
  }







 } // class pfeil



  /**
   * Disc marking a pole where lanes meet; its mesh is a fan of twelve triangles around the centre.
   */
  class PolPatch  extends Visible {
  float _rPx;
  PVector _loc;

  PolPatch(PVector loc0, float rPx) {
   super("PolPatch");
   _loc=loc0; _rPx=rPx;
  }

  /**
   * Matches within 1 pixel, which keeps one patch per node.
   */
  public Boolean isHere(PVector v) {
   if (pvh.skalarePVectorDistanz(_loc ,v, "PolPatch.isHere()")<1.0f) return true;
   return false;
  }

  /**
   * The centre is point 0 and the rim points 1 to 12 lie 30 degrees apart; eleven triangles join
   * neighbours and (0,12,1) closes the fan.
   */
  public Mesh getMesh() {
    int nPolys=12; int i;
    PVector p1;

    Mesh mesh = new Mesh(nPolys+1);
    mesh.setShift(this._shift.x,this._shift.y);

    mesh.newPoint(_loc);
    float w = PI/6.0f;
    float wI;

    for (i=0; i< nPolys; i++) {
      wI = i*w;

      p1 = new PVector(
         _loc.x+_rPx*sin(wI),
         _loc.y+_rPx*cos(wI) );

     mesh.newPoint(p1);
    }

   for(i=2; i<=nPolys; i++) {
    mesh.newPoly(0,i-1,i);
   }
   mesh.newPoly(0, nPolys, 1);
   return mesh;
  }

  public void render() {
   stroke(255,200,200);
   _renderCircle(_loc,_rPx);
  }



} // class PolPatch



 /**
  * Holds the nodes read from the file and label synonyms for nodes that share a position;
  * connections are directed and carry the width set at the time they are made.
  */
 class PolygonBackBone  extends Box {
  ArrayList _nodes,_synonyme;
  /**
   * Width in pixels given to each new connection until a GesamtBreite line changes it.
   */
  float _strassenbreite=10.0f; // Strassenbreite px fuer jeden Node!
  float _visualScale = 1.0f;

  PolygonBackBone(int xx, int yy, int bb, int hh) {
   super(xx, yy, bb, hh,"PolygonBackBone");
   super.setColor(50,100,50,50);
   _nodes=new ArrayList();
   _synonyme = new ArrayList();
  }

  public void setVisualScale(float s) {
   _visualScale=s;
  }

  // In cm messen
  public void setStrassenBreiteGesamtCM(float sb) {
   _strassenbreite=sb*gPixelProCm;
  }

  /**
   * One lane per directed connection, labelled with a running number; the list holds three lanes
   * per node, and lanes beyond that are reported and dropped by put.
   */
  public BahnVektoren makeBahnVektoren() {
   int nNodes=_nodes.size(),i,j,k,nConnections;
   float breite;
   BahnVektoren bvs= new BahnVektoren(nNodes*3,this.x,this.y,this.b,this.h);
   bvs.setShift(this._shift.x,this._shift.y);
   BahnVektor v;
   ConnectionFlag a,b;

   k=0;
   for (i=0;i<nNodes;i++) {

    a=(ConnectionFlag)_nodes.get(i);
    nConnections=a.nConnectionsTo();
    for (j=0; j<nConnections; j++) {
     breite=a.getBreite(j);
     b=a.getConnection(j);
     v=new BahnVektor(str(k),a.loc().x,a.loc().y,b.loc().x,b.loc().y,breite);

     v.setShift(x,y);
     k++;
     bvs.put(v,a,b);
    }
   }
   return bvs;
  }

  /**
   * A position within 0.01 of an existing node stores the label as a synonym instead of a new
   * node.
   */
  public void makeNode(String label, float px, float py) {
   int i=_findNode(px,py);
   ConnectionFlag n;
   if (i>-1) {
    _makeSynonym(i,label);
    return;
   }
   // Match nicht gefunden, es stellt also einen neuen Namespace dar
   n=new ConnectionFlag(px,py,5);
   n.setShift(x,y);
   n.setLabel(label);

   _nodes.add(n);
  }

  protected int _findSynonym(String search) {
    int i;
    Synonym s;

    for(i=0; i < _synonyme.size(); i++) {
      s = (Synonym) _synonyme.get(i);
      if (s.synonym().equals(search)) {
          return i;
      }
    }
    return -1;
  }

  /**
   * Maps a synonym to the label of the node it names; an unknown name is returned unchanged.
   */
  protected String _synonymToLabel(String synOrLabel) {
    int i = _findSynonym(synOrLabel);
    if (i== -1) {
        return synOrLabel;
    }
    Synonym s = (Synonym) _synonyme.get(i);
    return s.label();
  }

  protected int _findNode(String label) {
    int i,n;
    ConnectionFlag cf;
    String realLabel = _synonymToLabel(label);

    n=_nodes.size();
    for(i=0; i<n; i++) {
        cf = (ConnectionFlag) _nodes.get(i);
        if ( cf.label().equals(realLabel)) return i;
    }
    return -1;
  }

  /**
   * Only from gets a connection to to; the opposite direction needs its own line in the file.
   */
  public void makeConnection(String from, String to) {
    int iFrom,iTo;

    iFrom= _findNode(from);
    iTo  = _findNode(to);

    if (iFrom < 0) {
        error.put("PolygonBackBone: No ConnectionFrom "+from);
        return;
    }

    if (iTo < 0)   {
        error.put("PolygonBackBone: No ConnectionTo "+to);
        return;
    }
    _makeConnection(iFrom, iTo);
  }

  protected void _makeConnection(int iFrom, int iTo) {
      ConnectionFlag cFrom, cTo;

      cFrom = (ConnectionFlag) _nodes.get(iFrom);
      cTo = (ConnectionFlag) _nodes.get(iTo);

      if (cFrom.hasConnectionTo(cTo)) {
          error.put("PolygonBackBone:_makeConnection(): Connection already exists");
          return;
      }

      cFrom.connectTo(cTo,this._strassenbreite);
  }


  public void render() {
   int i,n;

   super.render();
   n=_nodes.size();
   for (i=0; i<n; i++) {
    ((ConnectionFlag)_nodes.get(i)).render();
   }
  }

  protected void _makeSynonym(int i, String synLabel) {
    ConnectionFlag c = (ConnectionFlag) _nodes.get(i);
    Synonym n = new Synonym(c.label(), synLabel, i);
    _synonyme.add(n);
  }

  /* _findNode nutzt noch nicht das Label! es geht nur nach raeumlicher Ueberlappung */
  protected int _findNode(float px, float py) {
   // A node matches only when both coordinates differ by less than 0.01.
   PVector t;
   boolean matchy,matchx;
   int i,n;
   n=_nodes.size();
     for(i=0;i<n;i++) {
     t=((ConnectionFlag)_nodes.get(i)).loc();
     matchx=false; matchy=false;
     if (abs(px-t.x) < 0.01f) matchx=true;
     if (abs(py-t.y) < 0.01f) matchy=true;
     if (matchx && matchy) return i;
    }

    return -1;
  }

 } // Polygon






 /**
  * Four point indices; -1 in the last marks a triangle.
  */
 class Quad   {
  // vier int's bilden eine Art Polygon-Eintrag
  int _i1,_i2,_i3,_i4;

  Quad(int o1,int o2,int o3,int o4) {
   _i1=o1;_i2=o2;_i3=o3; _i4=o4;
  }

  public int get0(){ return _i1;   }
  public int get1(){ return _i2;   }
  public int get2(){ return _i3;   }
  public int get3(){ return _i4;   }

 }





/**
 * Receivers are called in subscription order, each only for the events it asked for; any false or
 * failed result is reported.
 */
class SignalDispatcher {
 ArrayList<SignalReceiver> _receivers= new ArrayList<SignalReceiver>();

 /**
  * Duplicates are recognised by id and refused.
  */
 public ResponseBool subscribe(SignalReceiver s)    {
    if (_find(s)!=-1) {
      return new FailedBool("SignalDispatcher.subscribe(): Diesen Receiver habe ich schon");
    }
    _receivers.add(s);
    return new ResponseBool(true);
 }

 public ResponseBool unsubscribe(SignalReceiver s) {
     int i = _find(s);
     SignalReceiver deleteMe;
     if (i <0) {
         return new FailedBool("SignalDispatcher.unsubscribe(): Can not find index in List, Element heisst: "+s._name+" id ist: "+str(s.id()));
     }

     deleteMe = _receivers.remove(i);

     if (deleteMe==null) {
       return new FailedBool("SignalDispatcher.unsubscribe(): could not remove item "+deleteMe._name);
     }
     return new ResponseBool(true);
 }

 /**
  * Compares ids, so two receivers are the same only if they took the same number from gnk.
  */
 public int _find(SignalReceiver s) {
     int id = s.id();
     int i;

     for (i=0; i< _receivers.size(); i++) {
        if (id == _receivers.get(i).id() ) return i;
     }

     return -1;
 }

 public void dispatchKey(char k) {
  SignalReceiver r;
  int i;
   for(i=0; i< this._receivers.size(); i++) {
    r=_receivers.get(i);
    if (r._receiveKey) {
      if (!r._key(k,this).value()) {
        error.put("SignalDispatcher.dispatchKey("+str(k)+"): ein receiver meldet false");
      }
    }
   }
 }

 public void dispatchMouseDown() {
     SignalReceiver r;
     int i;

      for(i=0; i< this._receivers.size(); i++) {
        r=_receivers.get(i);

        if (r._receiveMouseDown) {
          if (!r._mouseDown(this).value()) {
             error.put("SignalDispatcher.dispatchMouseDown(): ein receiver meldet false");
          }
        }
    }
 }//dispatchMouseDown

 public void dispatchMouseUp() {
     SignalReceiver r;
     int i;
     for(i=0; i< this._receivers.size(); i++) {
      r=_receivers.get(i);

      if (r._receiveMouseUp) {
        if (!r._mouseUp(this).value()) {
           error.put("SignalDispatcher.dispatchMouseUp(): ein receiver meldet false");
        }
      }
    }
 }// dispatchMouseUp

 public void dispatchTic() {
     SignalReceiver r;
     int i;
     for(i=0; i< this._receivers.size(); i++) {
      r=_receivers.get(i);

      if (r._receiveTic) {
        if(!r._tic(this).value()) {
            error.put("SignalDispatcher.dispatchTic(): ein receiver meldet false");
        }
      }
    }
 }// dispatchTic

 public void dispatchRender() {
     SignalReceiver r;
     int i;
     for(i=0; i< this._receivers.size(); i++) {
      r=_receivers.get(i);
      if (r._receiveRender) {
        if (!r._render(this).value()) {
            error.put("SignalDispatcher.dispatchRender(): ein receiver meldet false");
        }
      }
    }
 }// dispatchRender

} //class signalDispatcher






/**
 * The receive flags must be set before subscribing; the default handlers fail, so a flag without
 * an override reports an error on every event.
 */
class SignalReceiver {
    Boolean _receiveKey = false;
    Boolean _receiveMouseDown = false;
    Boolean _receiveMouseUp = false;
    Boolean _receiveTic = false;
    Boolean _receiveRender = false;
    String _name;
    int _rid = 0;

    SignalReceiver(String name) {
        this._name=name;
        this._rid=gnk.abreissen();
    }

    public int id() { return _rid; }

    public void receiveKey() {
        this._receiveKey = true;
    }

    public void receiveMouseDown() {
        _receiveMouseDown=true;
    }

    public void receiveMouseUp() {
        _receiveMouseUp=true;
    }

    public void receiveTic()      {
        _receiveTic=true;
    }

    public void receiveRender()  {
        _receiveRender=true;
    }


    public ResponseBool _key(char k,SignalDispatcher dispatcher) {
        return new FailedBool("SignalReceiver "+this._name+".key(): to be filled with code");
    }

    public ResponseBool _mouseDown(SignalDispatcher dispatcher) {
      return new FailedBool("SignalReceiver "+this._name+".mouseDown(): to be filled with code");
    }

    public ResponseBool _mouseUp(SignalDispatcher dispatcher) {
      return new FailedBool("SignalReceiver "+this._name+".mouseUp(): to be filled with code");
    }

    public ResponseBool _tic(SignalDispatcher dispatcher) {
        return new FailedBool("SignalReceiver "+this._name+".tic(): to be filled with code");
    }

    public ResponseBool _render(SignalDispatcher dispatcher) {
        return new FailedBool("SignalReceiver "+this._name+".tic(): to be filled with code");
     }
}// SignalReceiver





 //=========================================================================
class Stage {
  /**
   * Group of receivers subscribed or unsubscribed together; a receiver added to an active stage is
   * subscribed at once.
   */
  SignalDispatcher _dispatcher;
  ArrayList<SignalReceiver> _srList;
  Boolean _active=false;

  Stage(SignalDispatcher dispatcher) {
    this._dispatcher=dispatcher;
    _srList=new ArrayList<SignalReceiver>();
  }

  public Handshake onStage(SignalReceiver sr) {
    _srList.add(sr);
    if (_active) {
        if (!this._dispatcher.subscribe(sr).value()) {
            return new FAILED("Stage.onStage(): Konnte neuen SignalReceiver nicht anschliessen");
        }
    }

    return new OK("Stage.onStage()");
  }


  /**
   * Stops at the first failed unsubscribe, leaving the stage marked active and later receivers
   * still subscribed.
   */
  public Handshake deActivate() {
      int i;

      for (i=0; i<_srList.size(); i++) {
        if (!this._dispatcher.unsubscribe(_srList.get(i)).value() ) {
          return new FAILED("Stage.deActivate(): konnte einen SignalReceiver nicht anschliessen");
        }
      }
      _active=false;
      return new OK("Stage.deActivate()");
  }

  public Handshake activate() {
      int i;
      for (i=0; i<_srList.size(); i++) {
        if (!this._dispatcher.subscribe(_srList.get(i)).value() ) {
          return new FAILED("Stage.deActivate(): konnte einen SignalReceiver nicht abdocken");
        }
      }
      _active=true;
      return new OK("Stage.activate()");
  }
}// Stage

/************ Ein Stagecontroller kuemmert sich um Stages ****************/
/*************************************************************************/
class StageController {
  /**
   * Keeps at most one stage open; -1 means none.
   */
  Stage[] _stage;
  int _nStages;
  int _currentStage=-1;

  StageController(int n,SignalDispatcher dispatcher) {
    int i;
    _stage = new Stage[n];
    _nStages = n;
    for (i=0; i<_nStages;i++) {
      _stage[i]=new Stage(dispatcher);
    }
  }

  /**
   * Closes the open stage first and fails if it is still open, then opens stage i.
   */
  public Handshake setStageActive(int i) {
     if (_currentStage != -1) {
        _doCloseStage(this._currentStage);
     }

     if (_currentStage!=-1) {
         return new FAILED("StageController.setStage(): Could not stop Stage "+str(_currentStage));
     }
     return this._doOpenStage(i);
  }

  /**
   * The stage is marked closed even when its deactivation handshake reports failure.
   */
  private void _doCloseStage(int i) {
      if (i<0) {
        error.put("StageController._closeStage(): i ist <0");
        return;
      }
      if ( i>=this._nStages) {
        error.put("StageController._closeStage(): Stage +"+str(i)+" kann nicht geschlossen werden, es gibt nur "+str(_nStages)+" stages");
        return;
      }
      _stage[i].deActivate().ensure();
      _currentStage=-1;
  }

  /**
   * The stage becomes current only when activation succeeded; the returned handshake stays
   * registered until the caller ensures it.
   */
  private Handshake _doOpenStage(int i) {
        Handshake h;

        if (i<0) {
            return new FAILED("StageController._openStage(): i ist <0");
        }

        if ( i>=this._nStages) {
            return new FAILED("StageController._openStage(): Stage +"+str(i)+" kann nicht geoeffnet werden, es gibt nur "+str(_nStages)+" stages");
        }

        h = _stage[i].activate();

        if (!h._failedHandshake) _currentStage=i;

        return h;
  }

  /**
   * Fails when no stage is open; otherwise the receiver joins the open stage.
   */
  public Handshake onStage(SignalReceiver sr) {
    if (_currentStage==-1) {
        return new FAILED("StageController.onStage(): Keine Stage ausgew\u00e4hlt");
    }
    return _stage[this._currentStage].onStage(sr);
  }





}// StageController

// ===========================================================================
 class StrassenIterator {
    /**
     * Lanes linked by next form chains, each starting at a seed; _lastElement holds the latest
     * lane added to each seed's chain.
     */
    BahnVektor[] _seed,_lastElement;
    int _nSeedsMax=100,_nSeeds;
    int _cursorSeed = -1;
    BahnVektor _cursorElement=null;
    /**
     * True only for the result of the call that wrapped back to the first seed.
     */
    Boolean _isFirstElement = false;
    /**
     * Lane currently being added; the following-seed search stops when it comes back to it.
     */
    BahnVektor _register;



   StrassenIterator() {
     _seed = new BahnVektor[_nSeedsMax];
     _lastElement = new BahnVektor[_nSeedsMax];

     for (int i=0; i<this._nSeedsMax; i++) {
        _lastElement[i]=null;
     }

     _nSeeds=0;
   }

   public void reset() {
       _cursorSeed = -1;
       _cursorElement=null;
   }

   /**
    * Draws the current lane filled and switches the fill off again so its normal drawing stays
    * unchanged.
    */
   public void render() {
       if (_cursorElement == null) return;
       _cursorElement.fillTransparent();
       _cursorElement.render();
       _cursorElement.noFillTransparent();
       strokeWeight(2.0f);
   }

   public BahnVektor next() {
        return _iterate();
   }

   public Boolean iterationCycled() {
    return _isFirstElement;
   }

   /**
    * Walks the current chain and moves on to the next seed when the chain ends.
    */
   public BahnVektor _iterate() {
    BahnVektor nextElement;
        _isFirstElement=false;

       if (_cursorElement == null) {
           return _iterateSeed();
       }

       nextElement = _nextInSeed(this._cursorSeed, _cursorElement);

       if (nextElement == null) {
            return _iterateSeed();
       }

       _cursorElement = nextElement;
       return _cursorElement;
   }

   /**
    * Past the last seed it wraps to seed 0 and sets the cycle flag.
    */
   public BahnVektor _iterateSeed() {
       _cursorSeed++;


       if (_cursorSeed>=_nSeeds) {
           _cursorSeed=0;
           _isFirstElement=true;
       }

       _cursorElement=_seed[_cursorSeed];
       return _cursorElement;
   }

   /**
    * Lanes already reachable from a seed only update that seed's last element. Otherwise, if the
    * new lane leads into an existing seed, it replaces that seed, unless that seed lies on a loop.
    * If not, it opens a new seed.
    */
   public void addBV(BahnVektor nBV) {
       int iSeed=_findSeed(nBV);
       int newSeedParent;

       if (iSeed == -1) {
           _register=nBV;
           newSeedParent=_findFollowingSeed(nBV);
           if (newSeedParent == -1 || _isLoop(newSeedParent)) {
               _newSeed(nBV);
           } else {
               // Einen nachfolgenden Seed tausche ich gegen den neuen Seed aus
               _seed[newSeedParent] = nBV;
           }

           return ;
       }

       _lastElement[iSeed]=nBV;
       return;
   }

   public int _findSeed(BahnVektor nBV) {

       for (int iSeed=0; iSeed < _nSeeds; iSeed++) {
           if ( _isInSeed(iSeed,nBV) ) {
               return iSeed;
           }
       }
       return -1;
   }

   protected Boolean _isInSeed(int i, BahnVektor nBV) {
       return _doIsInSeed(i,_seed[i],nBV);
   }

   /**
    * Follows next links recursively until a seed is found, the chain ends, or it comes back to the
    * lane being added (_register). The last case stops endless recursion on loops. A loop that the
    * walk runs into without passing _register or a seed gets a new seed where the walk meets it.
    */
   protected int _findFollowingSeed(BahnVektor nBV) {
       int iSeed;
       BahnVektor next;

       if (!nBV.hasNext()) return -1;

       next=nBV.getNext();
       if (next.isEqual(_register)) return -1;


       for(iSeed=0; iSeed<_nSeeds; iSeed++) {
           if (_seed[iSeed].isEqual(next)) return iSeed;
       }
       // For lanes A→B→C→B, adding A walks to C; its next lane B already lay on the walk, so B
       // becomes a seed, and because B's chain loops back to B, addBV gives A its own seed as
       // well.
       if (_passedBefore(_register,nBV,next)) {
           _newSeed(next);
           return _nSeeds-1;
       }

      return _findFollowingSeed(next);
   }

    /**
     * Follows the chain of seed i from nBV until it meets nBV2 or the chain ends.
     */
    protected Boolean _doIsInSeed(int i, BahnVektor nBV,BahnVektor nBV2) {
        BahnVektor next;

        if ( nBV.isEqual(nBV2)) return true;

        next = _nextInSeed(i,nBV);

        if ( next == null) {
            return false;
        }

        return _doIsInSeed(i,next,nBV2);
    }

    /**
     * True when lane x lies on the walk from lane from up to lane to.
     */
    protected Boolean _passedBefore(BahnVektor from, BahnVektor to, BahnVektor x) {
        // Walks forward from from until it meets x or reaches to.
        if (from.isEqual(x)) return true;
        if (from.isEqual(to)) return false;
        return _passedBefore(from.getNext(),to,x);
    }

    /**
     * True when the chain of seed i comes back to the seed.
     */
    protected Boolean _isLoop(int i) {
        BahnVektor last=_seed[i], next;
        while ((next=_nextInSeed(i,last)) != null) last=next;
        return last.hasNext() && last.getNext().isEqual(_seed[i]);
    }

    /**
     * A chain ends where the next lane is a seed, its own or that of the loop it runs into.
     */
    protected BahnVektor _nextInSeed(int i, BahnVektor nBV) {
        BahnVektor next;

        if (!nBV.hasNext()) {
            return null;
        }


        next = nBV.getNext();
        for (int j=0; j<_nSeeds; j++) {
          if (next.isEqual(_seed[j])) return null;
        }

        return next;
    }

    /**
     * A new seed is also its own last element; at most 100 seeds are kept.
     */
    protected void _newSeed(BahnVektor n) {
         if (_nSeeds == _nSeedsMax) {
             error.put("StrassenIterator(): No more Seeds possible");
             return;
         }

        _seed[_nSeeds] = n;
        _lastElement[_nSeeds] = n;

        _nSeeds++;
    }


}// StrassenIterator


/**
 * Keeps up to ten subscribers, each with its own message, and deliver sends each its message in
 * order.
 */
class Subject {
 int nSubscribed,nSubscribedMax;
 Subscriber[] myObservers;
 String[] obsMsg;
 String _name;

 Subject(String name) {
   nSubscribed=0; nSubscribedMax=10;
   _name = name;

   myObservers = new Subscriber[nSubscribedMax];
   obsMsg = new String[nSubscribedMax];
 }

 public String instanceName() {
   return _name;
 }

 public void subscribe(String msg, Subscriber o) {
  if (o == null) {
    error.put("Subject.subscribe(): Observer ist null");
    return;
  }

  if (nSubscribed == nSubscribedMax) {
    error.put("zuviele Subscriber");
    return;
  }
  obsMsg[nSubscribed] = msg;
  myObservers[nSubscribed] = o;
  nSubscribed++;
 }

 public void deliver() {
  int i;
  for (i=0; i<nSubscribed; i++) {
   myObservers[i].msg(obsMsg[i],this);
  }
 }


} // subject

 /**
  * Base subscriber whose msg reports an error unless overridden; every Visible derives from it.
  */
 class Subscriber  extends Subject {
   String _name;

  Subscriber(String name) {
    super("Subscriber."+name);
    _name = "Subsciber " + name;
  }

  public void msg(String m,Subject caller) {
   error.put("Ableitung muss Subscriber.msg ueberschreiben");
   return;
  }
 }


 /**
  * Alternative name for an existing node: the node's label, the synonym and the node's index.
  */
 class Synonym {
     int _index;
     String _label,_syn;

     Synonym(String label, String syn, int idx) {
         _index=idx; _label=label; _syn=syn;
     }

 public int index() { return _index; }
 public String label() { return _label; }
 public String synonym() { return _syn; }
 }

   /**
    * Set of ints in insertion order with fixed capacity; duplicates are ignored silently and
    * overflow is reported.
    */
   class UniqueIntegers {
    int[] _value;
    int _nmax,_n=0;
    UniqueIntegers(int nmax){ _nmax=nmax;  _value=new int[_nmax]; }

    public void add(int v) {
        if (_find(v)!=-1) return ;

        if (_n == _nmax) {
            error.put("UniqueIntegers(): Full!");
            return;
        }

        _value[_n] = v;
        _n++;
    }

    public int _find(int v) {
        int i;
        for (i=0;i<_n;i++) {
            if (_value[i]==v) return i;
        }
        return -1;
    }

    public int nElements() { return _n; }

    /**
     * random(_n) lies in [0,_n), so floor gives a valid index whenever the set is not empty.
     */
    public int getRandom() {
        return _value[floor(random(_n))];
    }

    public int get(int i) {
        if (i<0) { error.put("UniqueIntegers.get(): index < 0"); return -1; }
        if (i>_n) { error.put("UniqueIntegers.get(): index too big"); return -1; }

        return this._value[i];
    }

   }// UniqueIntegers

 /**
  * Base of everything drawn: world coordinates are scaled by gVisualScale and moved by the
  * object's shift plus globalShift, and _oid is a unique id used for equality.
  */
 class Visible  extends Subscriber  {
   int myColor;
   PVector _shift, _effectiveShift;
   int _oid;
   Visible(String name) {
     super(name);
     myColor=color(255,255,255);

     // Returns before the shift vectors and the id are set when error or name is null, so error
     // must exist before any drawable is built.
     if (error==null) return;

     if (name==null) {
        error.put("Visible hat null als name");
        return;
     }



     _shift=new PVector(0,0);
     _effectiveShift=new PVector(0,0);

      if (gnk==null) {
         error.put("Visible "+this._name+" hat keinen Nummernkasten");
         return;
      }


     _oid = gnk.abreissen();
   }

   public void setShift(float x, float y) {
      this._shift = new PVector(x,y);
   }

   /**
    * Recomputed before every draw, so panning and zoom take effect in the same frame.
    */
   protected void _calcEffectiveShift() {
      _effectiveShift = new PVector(_shift.x, _shift.y);
      _effectiveShift.add(globalShift);
   }

   public void setColor(int red,int green,int blue, int alpha) {
    myColor=color(red,green,blue,alpha);
   }

   protected void _renderline(PVector loc0,PVector loc1) {
       float x0,x1,y0,y1;

       _calcEffectiveShift();

       x0 = _screenx(loc0.x);   x1 = _screenx(loc1.x);
       y0 = _screeny(loc0.y); y1 = _screeny(loc1.y);

       line(x0,y0,x1,y1);
   }

   protected void _renderCircle(float x, float y ,float r) {
    _calcEffectiveShift();
    ellipse(_screenx(x),_screeny(y),r,r);
   }

   protected void _renderCircle(PVector center, float r) {
     _renderCircle(center.x,center.y,r);
   }

   protected void _renderLabel(String label, float x,float y) {
    _calcEffectiveShift();
    int myTextColor = 255;
    fill(myTextColor,myTextColor,myTextColor);
    text(label,_screenx(x),_screeny(y));
   }

   public void _renderQuad(PVector p1,PVector p2,PVector p3,PVector p4) {
     _calcEffectiveShift();
     float x1,y1,x2,y2,x3,y3,x4,y4;
     x1 = _screenx(p1.x); y1 = _screeny(p1.y);
     x2 = _screenx(p2.x); y2 = _screeny(p2.y);
     x3 = _screenx(p3.x); y3 = _screeny(p3.y);
     x4 = _screenx(p4.x); y4 = _screeny(p4.y);
     quad(x1,y1,x2,y2,x3,y3,x4,y4);
   }



   /**
    * Equality is by id, not by geometry.
    */
   public Boolean isEqual(Visible that) {
      if (_oid== that._oid) return true;
      return false;
   }

   /**
    * Draws with cp1 and cp2 as anchors, matching the Bézier sampling in BahnKurveBezier.
    */
   protected void _renderBezier(PVector p1,PVector cp1,PVector cp2,PVector p2)  {
    float x0,y0,cx0,cy0,cx1,cy1,x1,y1;
    strokeWeight(0.6f);

    _calcEffectiveShift();
    x0 =_screenx( p1.x); y0 = _screeny(p1.y);


    cx0 = _screenx(cp1.x); cy0 = _screeny(cp1.y);
    cx1 = _screenx(cp2.x); cy1 = _screeny(cp2.y);

    x1 =_screenx( p2.x); y1 = _screeny(p2.y);

    bezier(cx0,cy0,
           x0, y0,
           x1, y1,
           cx1, cy1);
   strokeWeight(1);
   }

   protected Boolean _isOidNeighbour(Visible that) {
    if ( abs(this._oid - that._oid) == 1) return true;
    return false;
   }

   protected void _renderText(String text,float x, float y) {
       float tx,ty;
       _calcEffectiveShift();

       tx=_screenx(x);
       ty=_screeny(y);

       text(text,tx,ty);
   }

   /**
    * x = 100 at scale 1.2 with a total shift of 50 gives 170.
    */
   protected float _screenx(float x) {
       return (x*gVisualScale+this._effectiveShift.x);
   }

   protected float _screeny(float y) {
       return (y*gVisualScale+this._effectiveShift.y);
   }

 } // Visible




 /**
  * Collects up to 50000 output lines in memory; finishAll saves them under ./data.
  */
 class VrmlExporter    {
     String[] lines;
     int nLinesMax=50000,nLines=0;
     int nPoints=0,nQuads=0;

     Boolean _meshStarted=false,_pointsFinished=false,_polygonsFinished=false;
     String _fileName;

     VrmlExporter(String fname) {
        lines = new String[nLinesMax];
        this._fileName = fname;

        addLine("#VRML V2.0 utf8");
     }

     /**
      * Opens a named Transform whose children are the shapes that follow.
      */
     public void newMesh( String name) {
        this._meshStarted=true;
        addLine("DEF "+name+" Transform");
        addLine("{");
        addLine("children [");
     }

     public void finishMesh() {
         this._meshStarted=false;
         this._pointsFinished=false;
         this._polygonsFinished=false;
         addLine("]");  addLine("}");
     }

     public void addLine(String line) {
       if (nLines==nLinesMax) {
           error.put("VrmlExporter.addLine(): Too Many Lines");
           return;
       }
       lines[nLines] = line;
       nLines++;
     }

     public void beginPoints() {
       addLine("coord Coordinate");
       addLine("{");
       addLine("point[");
     }

     /**
      * Writes x, z, y, so the sketch's height becomes VRML's second axis; every point after the
      * first adds a comma to the line before it, so the list never ends in a comma.
      */
     public void addPoint(PVector p) {
         if (!this._meshStarted) {
             error.put("VrmlExporter.addPoint() : noMesh Started");
              return;
         }

         addLine(str(p.x)+" "+str(p.z)+" "+str(p.y));
           nPoints++;
         if (nPoints > 1) {
            lines[nLines-2] = lines[nLines-2]+",";
         }
     }

     public void finishPoints() {
         this.addLine("]"); this.addLine("}");
         this._pointsFinished = true;
         nPoints=0;
     }

     /**
      * A quad gets an added -1 terminator, while a triangle's fourth index is already -1, giving
      * "0,1,2,-1"; the line before gets a comma the same way as for points.
      */
     public void addPolygon(Quad quad) {
         if (!this._pointsFinished) {
             error.put("VrmlExporter.addPolygon() - finish Points first!");
             return;
         }

         String poly = ""
            + str(quad.get0()) + ","
            + str(quad.get1()) + ","
            + str(quad.get2()) + ","
            + str(quad.get3());

         if (quad.get3()!=-1) {
             poly = poly + ",-1";
         }
         addLine(poly);
         nQuads++;

         if (nQuads > 1) {
          lines[nLines-2] = lines[nLines-2]+",";
         }
     }

    public void newShape() {
        addLine("Shape"); addLine("{");
    }

    /*
       geometry DEF FACESET_Paint IndexedFaceSet
            {
                coord Coordinate
                {
                    point[
                            0 0 0,
                            1 0 0,
                            1 1 0,
                            0 1 0,
                            0 0.5 0.57735,
                       ]
                }
                coordIndex[
                        0,1,2,3,-1,
                        4,1,0,-1,
                        4,2,1,-1,
                        4,3,2,-1,
                        4,0,3,-1,
                  ]
            }

    */
    public void finishShape() {
        addLine("}");
    }

    public void beginPolygons() {
      addLine("coordIndex[");
    }



    /**
     * Names the face set after the shape, for example FACESET_street0.
     */
    public void beginGeometry(String name) {
        addLine("geometry DEF FACESET_"+name+" IndexedFaceSet");
        addLine("{");
    }

    public void finishGeometry() {
        addLine("}");
    }


    /**
     * Closes the index list and resets the counter for the next shape.
     */
    public void finishPolygons() {
      if (!this._pointsFinished) {
        error.put("VrmlExporter.finishPolygons() - finish Points first!");
        return;
       }

      this._polygonsFinished = true;
      addLine("]");
     nQuads=0;
    }

    /**
     * Copies only the filled lines before saving.
     */
    public void finishAll() {
      String[] out;
      int i;

      out = new String[nLines];
      for (i=0; i<nLines; i++) out[i] = lines[i];

      saveStrings("./data/"+_fileName, out);
    }



 } // VrmlExporter

  /**
   * Starts the sketch under its class name and passes on any command-line arguments.
   */
  public static void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "StreetPolygonizer55" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
