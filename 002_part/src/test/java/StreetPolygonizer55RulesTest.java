/*
 * Checks the building blocks of StreetPolygonizer55 one rule at a time: segment intersection,
 * signed angles, choosing the next lane at a junction, node snapping, the street iterator, cutting
 * lot borders, curve meshes and the VRML exporter. Each test loads PolygonizerHarness.GRID, two
 * subgrids crossing at 400,300, into a fresh sketch in a temporary directory. Some tests use the
 * lanes built from that grid, while others build their own objects through the sketch's inner
 * classes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PVector;

/** The rules that the jobs of StreetPolygonizer55 rest on. */
class StreetPolygonizer55RulesTest {

  @TempDir
  Path dir;

  private StreetPolygonizer55 app;

  @BeforeEach
  void start() throws Exception {
    app = PolygonizerHarness.start(dir, PolygonizerHarness.GRID);
  }

  /**
   * Each segment is given as a start x,y and a direction rx,ry, so it runs from (x,y) to
   * (x+rx,y+ry). A null result means the segments do not cross within both.
   */
  private PVector cut(float x1, float y1, float rx1, float ry1, float x2, float y2, float rx2, float ry2) {
    return app.cutHelper._schnittberechnungPunktRichtung(
        new PVector(x1, y1), new PVector(rx1, ry1), new PVector(x2, y2), new PVector(rx2, ry2));
  }

  @Test
  void segmentsIntersectOnlyWhenTheyCrossWithinBoth() {
    // The second segment runs from 4,-3 to 4,3 and crosses y=0 at x=4. The diagonals 0,0→10,10 and
    // 0,10→10,0 meet at 5,5.
    PVector crossing = cut(0, 0, 10, 0, 4, -3, 0, 6);
    assertEquals(4, crossing.x, 1e-4);
    assertEquals(0, crossing.y, 1e-4);
    PVector slanted = cut(0, 0, 10, 10, 0, 10, 10, -10);
    assertEquals(5, slanted.x, 1e-4);
    assertEquals(5, slanted.y, 1e-4);

    // All three give null: the lines are parallel, or the crossing at x=12 lies past the first
    // segment's end at 10, or the segment 4,1→4,7 never reaches y=0.
    assertNull(cut(0, 0, 10, 0, 0, 2, 10, 0), "parallel");
    assertNull(cut(0, 0, 10, 0, 12, -3, 0, 6), "past the end of the first segment");
    assertNull(cut(0, 0, 10, 0, 4, 1, 0, 6), "second segment stops short");
  }

  @Test
  void angleBetweenVectorsIsSignedAndWrapsIntoMinusPiToPi() {
    StreetPolygonizer55.PVHelper pvh = app.pvh;
    PVector east = new PVector(1, 0);
    // Screen y grows downward, so a turn from east to +y is a right turn of +π/2 and a turn to -y
    // is -π/2.
    assertEquals(PApplet.HALF_PI, pvh.PVectorWinkel(east, new PVector(0, 1)), 1e-5, "right turn on screen");
    assertEquals(-PApplet.HALF_PI, pvh.PVectorWinkel(east, new PVector(0, -1)), 1e-5, "left turn on screen");
    // The directions lie at 3π/4 and -3π/4 from east, so a plain difference would be ±3π/2. The
    // expected ±π/2 shows the result is wrapped into -π..π, with its sign following the argument
    // order.
    PVector southWest = new PVector(-1, 1);
    PVector northWest = new PVector(-1, -1);
    assertEquals(PApplet.HALF_PI, pvh.PVectorWinkel(southWest, northWest), 1e-5);
    assertEquals(-PApplet.HALF_PI, pvh.PVectorWinkel(northWest, southWest), 1e-5);
  }

  @Test
  void neighbourIsTheSharpestRightTurnElseTheGentlestLeftButNeverAUTurn() {
    StreetPolygonizer55.BahnVektoren bv = app.gridholder.bv;
    float uTurn = PApplet.PI;
    // The second argument is how many angles to look at, and positive means a right turn. Of 0.3,
    // -0.5, 1.6, π and 0, index 2 (1.6) wins, because π is a U-turn and is not chosen.
    assertEquals(2, bv._findeSchaerfstenRechtsAbbieger(new float[] {0.3f, -0.5f, 1.6f, uTurn, 0f}, 5));
    // With only left turns and a U-turn there is no right turn (-1), and the gentlest left is -0.5
    // at index 0. A lone -π gives -1 as well.
    assertEquals(-1, bv._findeSchaerfstenRechtsAbbieger(new float[] {-0.5f, -1.6f, uTurn}, 3));
    assertEquals(0, bv._findeSchwaechstenLinksAbbieger(new float[] {-0.5f, -1.6f, uTurn}, 3));
    assertEquals(-1, bv._findeSchwaechstenLinksAbbieger(new float[] {-uTurn}, 1));

    // In the crossing grid: 03>02 can only turn left into 02>01.
    assertSame(bv.getBahnVektor(5), bv.getBahnVektor(7).getNext());
  }

  @Test
  void snappedNodesBecomeSynonymsOfOneNode() {
    StreetPolygonizer55.PolygonBackBone nodes = app.new PolygonBackBone(0, 0, 100, 100);
    // Node 10 lies 0.005 from 00 and becomes its synonym, while 11, 0.02 away, stays a node of its
    // own, leaving 3 nodes.
    nodes.makeNode("00", 10, 10);
    nodes.makeNode("01", 50, 10);
    nodes.makeNode("10", 10.005f, 10);
    nodes.makeNode("11", 10.02f, 10);
    assertEquals(3, nodes._nodes.size());
    assertEquals("00", nodes._synonymToLabel("10"));
    // A label that is not a synonym maps to itself.
    assertEquals("99", nodes._synonymToLabel("99"));

    // A connection from the synonym 10 starts at node 00, whose first connection is then 01.
    nodes.makeConnection("10", "01");
    nodes.makeConnection("01", "00");
    StreetPolygonizer55.ConnectionFlag first = (StreetPolygonizer55.ConnectionFlag) nodes._nodes.get(0);
    assertEquals("01", first.getConnection(0).label());
    assertEquals("", PolygonizerHarness.errors(app));
    // A link to an unknown label fails, and so does 00→01, which already exists through 10. Each
    // stores one error.
    nodes.makeConnection("00", "99");
    nodes.makeConnection("00", "01");
    assertEquals("PolygonBackBone: No ConnectionTo 99"
        + " | PolygonBackBone:_makeConnection(): Connection already exists", PolygonizerHarness.errors(app));
  }

  private StreetPolygonizer55.BahnVektor lane(String label, float x0, float y0, float x1, float y1) {
    return app.new BahnVektor(label, x0, y0, x1, y1, 30);
  }

  /**
   * Records each step's label and appends "!" when iterationCycled() reports that this step
   * wrapped.
   */
  private static List<String> walk(StreetPolygonizer55.StrassenIterator iterator, int steps) {
    List<String> walk = new ArrayList<>();
    for (int i = 0; i < steps; i++) {
      walk.add(iterator.next().label() + (iterator.iterationCycled() ? "!" : ""));
    }
    return walk;
  }

  @Test
  void iteratorWalksEverySeedChainAndFlagsTheWrapToTheFirst() {
    StreetPolygonizer55.BahnVektor a = lane("a", 0, 0, 100, 0);
    StreetPolygonizer55.BahnVektor b = lane("b", 100, 0, 100, 100);
    StreetPolygonizer55.BahnVektor c = lane("c", 100, 100, 0, 100);
    StreetPolygonizer55.BahnVektor d = lane("d", 300, 0, 400, 0);
    a.setNext(b);
    b.setNext(c);

    // a leads into the seed b and takes its place.
    StreetPolygonizer55.StrassenIterator iterator = app.new StrassenIterator();
    // b and d start as seeds. Adding a, which leads into b, puts a in b's place, so the walk goes
    // a, b, c, then d, then wraps to a.
    for (StreetPolygonizer55.BahnVektor v : List.of(b, c, d, a)) {
      iterator.addBV(v);
    }
    assertEquals(2, iterator._nSeeds);
    assertEquals(List.of("a", "b", "c", "d", "a!"), walk(iterator, 5));

    // In a loop the walk stops on coming back to its seed.
    c.setNext(a);
    StreetPolygonizer55.StrassenIterator loop = app.new StrassenIterator();
    for (StreetPolygonizer55.BahnVektor v : List.of(a, b, c)) {
      loop.addBV(v);
    }
    // With c leading back to a, the chain stops after c. The next step is a again and is flagged
    // as the wrap.
    assertEquals(List.of("a", "b", "c", "a!", "b"), walk(loop, 5));
  }

  @Test
  void bordersAreCutIntoWholeLotsOfFiveMetres() {
    // Three borders along y=0, 100 and 200, each a line from x=0 to its length.
    StreetPolygonizer55.LotBorderLines borders = app.new LotBorderLines(3);
    float[] lengths = {149, 49, 250};
    for (int i = 0; i < 3; i++) {
      borders.lotBorder[i] = app.new Line(new PVector(0, 100 * i), new PVector(lengths[i], 100 * i));
    }
    borders.nBorders = 3;
    borders.makeLots();

    // At 50 px per lot, 149 px gives 2 lots of 74.5, 49 px gives none and 250 px gives 5, for 7 in
    // all. Each lot's end sits at 0.999 of its share, so lot 0 ends at 149 * 0.4995 and lot 2, the
    // first on the third border, ends at 50 * 0.999.
    assertEquals(7, borders.nLots());
    assertEquals(new PVector(0, 0), borders.getLot(0)._EckeStrasse1);
    assertEquals(149 * 0.4995f, borders.getLot(0)._EckeStrasse2.x, 1e-3);
    assertEquals(new PVector(0, 200), borders.getLot(2)._EckeStrasse1);
    assertEquals(50 * 0.999f, borders.getLot(2)._EckeStrasse2.x, 1e-3);
  }

  private static List<String> faces(StreetPolygonizer55.Mesh mesh) {
    List<String> faces = new ArrayList<>();
    for (int i = 0; i < mesh.nQuads(); i++) {
      StreetPolygonizer55.Quad q = mesh.getQuad(i);
      // Writes each quad as its four point indices, in get0 to get3 order.
      faces.add(q.get0() + "," + q.get1() + "," + q.get2() + "," + q.get3());
    }
    return faces;
  }

  @Test
  void meshesJoinEachSampleToTheOneBefore() {
    StreetPolygonizer55.CurveFactory inner = app.new CurveFactory(new PVector(0, 0));
    StreetPolygonizer55.CurveFactory outer = app.new CurveFactory(new PVector(0, 10));
    for (StreetPolygonizer55.CurveFactory f : List.of(inner, outer)) {
      // Both curves are straight along y=0 and y=10, with every point set on the line, and each is
      // sampled by makeBezier(3).
      float y = f.edge.y;
      f.setcp1(new PVector(0, y));
      f.setp1(new PVector(10, y));
      f.setp2(new PVector(20, y));
      f.setcp2(new PVector(30, y));
    }
    StreetPolygonizer55.BahnKurve bottom = inner.makeBezier(3);
    StreetPolygonizer55.BahnKurve top = outer.makeBezier(3);
    StreetPolygonizer55.CurveMesher mesher = app.new CurveMesher();

    // The flat mesh stores the two edge points and then three samples per curve in bottom/top
    // pairs, 8 points in all. Each quad joins a pair to the pair before it, and the last point is
    // the top curve's end, 30,10.
    StreetPolygonizer55.Mesh flat = mesher.makeFlat(new PVector(-10, 0), new PVector(-10, 10), bottom, top);
    assertEquals(8, flat.nPoints());
    assertEquals(List.of("3,2,0,1", "5,4,2,3", "7,6,4,5"), faces(flat));
    assertEquals(new PVector(30, 10), flat.getPoint(7));

    // The profile keeps 4 points per cross-section and 3 quads between neighbouring sections: 16
    // points and 9 quads. Its raised points have z=2, which matches 20 times the grid's 0.1 px/cm.
    StreetPolygonizer55.Mesh profile = mesher.makeProfil(new PVector(-10, 0), new PVector(-10, 10), bottom, top, 20);
    assertEquals(16, profile.nPoints());
    assertEquals(List.of("3,7,6,2", "1,2,6,5", "0,4,7,3", "7,11,10,6", "5,6,10,9", "4,8,11,7",
        "11,15,14,10", "9,10,14,13", "8,12,15,11"), faces(profile));
    assertEquals(new PVector(-10, 10, 2), profile.getPoint(2));
    assertEquals(new PVector(30, 0, 2), profile.getPoint(15));
    assertEquals("", PolygonizerHarness.errors(app));
  }

  @Test
  void exporterSeparatesPointsAndFacesWithCommasAndEndsFacesWithMinusOne() {
    StreetPolygonizer55.VrmlExporter exporter = app.new VrmlExporter("test.vrml");
    exporter.newMesh("g");
    exporter.beginPoints();
    // Points are written as x z y, so (1,2,3) becomes "1.0 3.0 2.0" and a 2D vector gets 0 in the
    // middle.
    exporter.addPoint(new PVector(1, 2, 3));
    exporter.addPoint(new PVector(4, 5));
    exporter.finishPoints();
    exporter.beginPolygons();
    // Each face gets -1 appended. A quad whose last index is -1 is written with that single -1,
    // and every face but the last ends with a comma.
    exporter.addPolygon(app.new Quad(0, 1, 2, 3));
    exporter.addPolygon(app.new Quad(0, 1, 2, -1));
    exporter.finishPolygons();
    exporter.finishMesh();

    assertEquals(List.of("#VRML V2.0 utf8", "DEF g Transform", "{", "children [", "coord Coordinate", "{",
        "point[", "1.0 3.0 2.0,", "4.0 0.0 5.0", "]", "}", "coordIndex[", "0,1,2,3,-1,", "0,1,2,-1", "]",
        "]", "}"), Arrays.asList(exporter.lines).subList(0, exporter.nLines));

    // After finishMesh() a new mesh starts a fresh point list. Its first point follows "point["
    // directly and, with nothing after it yet, has no comma.
    exporter.newMesh("h");
    exporter.beginPoints();
    exporter.addPoint(new PVector(7, 8));
    assertEquals("7.0 0.0 8.0", exporter.lines[exporter.nLines - 1]);
    assertEquals("point[", exporter.lines[exporter.nLines - 2]);
  }
}
