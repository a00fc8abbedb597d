/*
 * Runs each job of StreetPolygonizer55 through its key handler on small grid files written into a
 * temporary directory: reading nodes and lanes, splines, meshes, lots, zoom and pan, export,
 * junction discs, reloading with 'n' and error reports. Most tests use PolygonizerHarness.GRID,
 * and several load further hand-written grids mid-test, which replaces app. Node lines give a
 * label, x, y and the labels linked to, and the expected lane strings list one lane per listed
 * link, sorted by start and end label.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PVector;

/** One test per job of StreetPolygonizer55 (P1 to P8 in the job list), through the sketch's handlers. */
class StreetPolygonizer55Test {

  @TempDir
  Path dir;

  private StreetPolygonizer55 app;

  /**
   * Replaces app on every call, so a test can call it again for a second grid.
   */
  private StreetPolygonizer55.BahnVektoren start(String grid) throws Exception {
    app = PolygonizerHarness.start(dir, grid);
    return app.gridholder.bv;
  }

  /**
   * Lists each lane as from>to using the labels in the _nodeFrom and _nodeTo arrays.
   */
  private static String lanes(StreetPolygonizer55.BahnVektoren bv) {
    List<String> lanes = new ArrayList<>();
    for (int i = 0; i < bv.nBahnVektoren(); i++) {
      lanes.add(bv._nodeFrom[i].label() + ">" + bv._nodeTo[i].label());
    }
    return String.join(",", lanes);
  }

  @Test
  void startReadsNodesAndLanesAndCorrectsCorners() throws Exception {
    StreetPolygonizer55.BahnVektoren bv = start(PolygonizerHarness.GRID);

    assertEquals("ssplines,mMesh,lLots,+bigger,-smaller,eexport,nnew",
        PolygonizerHarness.menu(app).modes.stream().map(m -> m.getKey() + m.getLabel())
            .collect(Collectors.joining(",")));
    StreetPolygonizer55.PolygonBackBone nodes = app.gridholder.grid;
    // Six nodes, not seven: 11 lies on 01 at 400,300 and becomes its synonym, so subgrid 1's lanes
    // through it read 01>10 and 01>12. The ten listed links give ten lanes.
    assertEquals(6, nodes._nodes.size());
    assertEquals("01", nodes._synonymToLabel("11"));
    assertEquals("00>01,01>00,01>02,01>10,01>12,02>01,02>03,03>02,10>01,12>01", lanes(bv));
    // 200 pixels for 2000 cm gives 0.1 px per cm.
    assertEquals(0.1f, app.gPixelProCm, 1e-6f);

    // Lane 0 (00>01) turns right into lane 4 (01>12): both share the corrected outer corner.
    assertEquals(bv.getBahnVektor(4), bv.getBahnVektor(0).getNext());
    // The right edges lie 30 px (300 × 0.1) from the centre lines: y=330 for the eastward lane and
    // x=370 for the southward one. The corrected corner is where these two edges meet.
    assertEquals(new PVector(370, 330), bv.getBahnVektor(0).loc1bCorrected);
    assertEquals(new PVector(370, 330), bv.getBahnVektor(4).loc0bCorrected);

    // The lane highlight has moved on within 16 frames.
    StreetPolygonizer55.BahnVektor highlighted = app.gridholder._strassenIterator._cursorElement;
    PolygonizerHarness.frames(app, 16);
    assertNotSame(highlighted, app.gridholder._strassenIterator._cursorElement);
    assertEquals("", PolygonizerHarness.errors(app));

    // Integer coordinates give node lines shorter than "GesamtBreite".
    bv = start(String.join("\n", "StreetGrid 1.0", "MassStab:200.0:pixels:2000:cm", "// Subgrid 0",
        "GesamtBreite:300", "00,10,30,01", "01,90,30,00"));
    // Node lines with integer coordinates are read as well, giving the two lanes of one street.
    assertEquals("00>01,01>00", lanes(bv));
    assertEquals("", PolygonizerHarness.errors(app));
  }

  @Test
  void splinesGiveThreeCurvesPerLaneWithANextAndPullOverlapsBack() throws Exception {
    // A short jog: 01>02 is 40 px long, so the outer curves at 01 and 02 overlap at first. The
    // separate streets of subgrid 1 add lanes without discs.
    StreetPolygonizer55.BahnVektoren bv = start(String.join("\n",
        "StreetGrid 1.0", "MassStab:200.0:pixels:2000:cm", "// Subgrid 0", "GesamtBreite:300",
        "00,100.0,300.0,01", "01,400.0,300.0,00,02", "02,400.0,340.0,01,03", "03,700.0,340.0,02",
        "// Subgrid 1", "GesamtBreite:300", "10,100.0,500.0,11", "11,300.0,500.0,10", "12,500.0,500.0,13",
        "13,700.0,500.0,12"));
    // 's' makes the curves.
    PolygonizerHarness.key(app, 's');

    // A lane has all three curves exactly when it has a next lane, so dead ends get none.
    for (int i = 0; i < bv.nBahnVektoren(); i++) {
      StreetPolygonizer55.BahnVektor lane = bv.getBahnVektor(i);
      assertEquals(lane.hasNext(), lane._curveRSite != null, "lane " + i);
      assertEquals(lane.hasNext(), lane._curveBahnMitte != null, "lane " + i);
      assertEquals(lane.hasNext(), lane._curveBuergersteigUnten != null, "lane " + i);
    }
    StreetPolygonizer55.BahnVektor first = bv.getBahnVektor(0);
    // Lane 0's right-side curve has control points at 330,330, on its edge y=330, and at 370,350,
    // on the x=370 edge of the 40 px lane 01>02. It must no longer overlap the next lane's curve.
    assertEquals(new PVector(330, 330), first._curveRSite.getcp1());
    assertEquals(new PVector(370, 350), first._curveRSite.getcp2());
    assertFalse(first._curveRSite.overlaps(first.getNext()._curveRSite));
    assertEquals("", PolygonizerHarness.errors(app));
  }

  @Test
  void meshGivesStreetAndKerbMeshes() throws Exception {
    StreetPolygonizer55.BahnVektoren bv = start(PolygonizerHarness.GRID);
    PolygonizerHarness.key(app, 's');
    // 'm' builds meshes on top of the curves from 's', and lanes without a next lane get no street
    // mesh.
    PolygonizerHarness.key(app, 'm');

    for (int i = 0; i < bv.nBahnVektoren(); i++) {
      StreetPolygonizer55.BahnVektor lane = bv.getBahnVektor(i);
      if (!lane.hasNext()) {
        assertNull(lane.getStrassenMesh());
        continue;
      }
      // Both meshes have 10 cross-sections. The street mesh has 2 points each and 1 quad between
      // neighbours (20 points, 9 quads); the BG mesh has 4 points each and 3 quads between (40,
      // 27), with point 2 at z=2.
      assertEquals(List.of(20, 9), List.of(lane.getStrassenMesh().nPoints(), lane.getStrassenMesh().nQuads()));
      assertEquals(List.of(40, 27), List.of(lane.getBGMesh().nPoints(), lane.getBGMesh().nQuads()));
      assertEquals(2.0f, lane.getBGMesh().getPoint(2).z);
    }
    assertEquals("", PolygonizerHarness.errors(app));
  }

  @Test
  void lotsAreCutAndReducedUntilNoneOverlap() throws Exception {
    StreetPolygonizer55.BahnVektoren bv = start(PolygonizerHarness.GRID);
    PolygonizerHarness.key(app, 's');
    PolygonizerHarness.key(app, 'l');
    StreetPolygonizer55.LotBorderLines lots = bv._lbl;
    // Lots are counted as made, before any reduction frames run.
    int made = lots.nLots();
    assertTrue(made > 20, "lots made: " + made);
    // Two borders per lane.
    assertEquals(2 * bv.nBahnVektoren(), lots.nBorders);
    // Lot 0 is 50 px long, which is 5 m at 0.1 px/cm, and 90 px deep.
    assertEquals(50f, lots.getLot(0)._lengthPx, 1e-4f);
    assertEquals(90f, lots.getLot(0)._depthPx, 1e-4f);

    // Once the frames have removed every overlap, every pair of lots is checked again.
    // clearOverlapFlag() runs before each checkOverlap() so that each pair is judged on its own.
    PolygonizerHarness.framesWhileLotsOverlap(app);
    assertFalse(lots._weHaveOverlaps);
    assertTrue(lots.nLots() > 0 && lots.nLots() < made);
    for (int i = 0; i < lots.nLots(); i++) {
      assertFalse(lots.getLot(i).entartet());
      for (int j = i + 1; j < lots.nLots(); j++) {
        lots.getLot(i).clearOverlapFlag();
        assertFalse(lots.getLot(i).checkOverlap(lots.getLot(j)), "lots " + i + " and " + j);
      }
    }
    assertEquals("", PolygonizerHarness.errors(app));

    // The one-way street 02>01 runs into the lanes around a block, which form loops. Read after a
    // lane of its loop, it gets a chain of its own up to that loop's seed, and one lane of the
    // loop is walked a second time.
    bv = start(String.join("\n", "StreetGrid 1.0", "MassStab:200.0:pixels:2000:cm", "// Subgrid 0",
        "GesamtBreite:300", "00,100.0,100.0,01,04", "01,300.0,100.0,00,03", "02,500.0,100.0,01",
        "03,300.0,300.0,01,04", "04,100.0,300.0,03,00", "05,100.0,500.0,06", "06,300.0,500.0,05"));
    PolygonizerHarness.key(app, 's');
    PolygonizerHarness.key(app, 'l');
    // The lane walked twice adds one lane's worth of borders, hence nBahnVektoren() + 1.
    assertEquals(2 * (bv.nBahnVektoren() + 1), bv._lbl.nBorders);
    // Read before the lanes of its loop, the loop gets a seed where the one-way street meets it.
    bv = start(String.join("\n", "StreetGrid 1.0", "MassStab:200.0:pixels:2000:cm", "// Subgrid 0",
        "GesamtBreite:300", "00,500.0,100.0,01", "01,300.0,100.0,02,04", "02,100.0,100.0,01,03",
        "03,100.0,300.0,02,04", "04,300.0,300.0,01,03"));
    PolygonizerHarness.key(app, 's');
    PolygonizerHarness.key(app, 'l');
    // No lane is walked twice here, so there are exactly two borders per lane.
    assertEquals(2 * bv.nBahnVektoren(), bv._lbl.nBorders);
    assertEquals("", PolygonizerHarness.errors(app));
  }

  @Test
  void viewZoomsAndPans() throws Exception {
    start(PolygonizerHarness.GRID);
    // One '+' takes the scale from 1 to 1.2 and moves the shift to -100,-100.
    PolygonizerHarness.key(app, '+');
    assertEquals(1.2f, app.gVisualScale, 1e-5f);
    assertEquals(new PVector(-100, -100), app.globalShift);

    // Seven '-' presses leave the scale at 0.2, while the shift moves by +100 per press: -100 + 7
    // × 100 = 600.
    for (int i = 0; i < 7; i++) {
      PolygonizerHarness.key(app, '-');
    }
    assertEquals(0.2f, app.gVisualScale, 1e-5f);
    assertEquals(new PVector(600, 600), app.globalShift);

    // Each arrow moves the shift 100 px. The net one LEFT gives x = 600 - 100 = 500, and the net
    // one DOWN gives y = 600 + 100 = 700.
    PolygonizerHarness.arrow(app, PApplet.UP);
    PolygonizerHarness.arrow(app, PApplet.LEFT);
    PolygonizerHarness.arrow(app, PApplet.LEFT);
    PolygonizerHarness.arrow(app, PApplet.RIGHT);
    PolygonizerHarness.arrow(app, PApplet.DOWN);
    PolygonizerHarness.arrow(app, PApplet.DOWN);
    assertEquals(new PVector(500, 700), app.globalShift);
    assertEquals("", PolygonizerHarness.errors(app));
  }

  /** The groups of an exported file, each with the point and face counts of its face sets. */
  private List<String> exportAfterSplinesMeshAndLots() throws Exception {
    PolygonizerHarness.key(app, 's');
    PolygonizerHarness.key(app, 'm');
    PolygonizerHarness.key(app, 'l');
    // Lots are reduced before export, so the LOT group holds only the lots that are left.
    PolygonizerHarness.framesWhileLotsOverlap(app);
    return export();
  }

  /**
   * Keeps each DEF line as a group name and replaces each point[ or coordIndex[ block by its item
   * count. It first checks that only the last item lacks a trailing comma, that each point has
   * three numbers and that each face ends in -1.
   */
  private List<String> export() throws Exception {
    PolygonizerHarness.key(app, 'e');
    List<String> lines = Files.readAllLines(dir.resolve("data/streets.vrml"));
    assertEquals("#VRML V2.0 utf8", lines.get(0));
    List<String> groups = new ArrayList<>();
    for (int i = 1; i < lines.size(); i++) {
      String line = lines.get(i);
      if (line.startsWith("DEF ")) {
        groups.add(line);
      } else if (line.equals("point[") || line.equals("coordIndex[")) {
        int n = 0;
        // The loop advances the outer i, so the outer loop resumes after the block's closing
        // bracket.
        for (i++; !lines.get(i).equals("]"); i++, n++) {
          String item = lines.get(i);
          boolean last = lines.get(i + 1).equals("]");
          assertEquals(last, !item.endsWith(","), item);
          String[] terms = item.replaceAll(",$", "").split(line.equals("point[") ? " " : ",");
          if (line.equals("point[")) {
            assertEquals(3, terms.length, item);
            for (String term : terms) {
              Float.parseFloat(term);
            }
          } else {
            assertEquals("-1", terms[terms.length - 1], item);
          }
        }
        groups.add(n + (line.equals("point[") ? " points" : " faces"));
      }
    }
    return groups;
  }

  @Test
  void exportWritesFourGroupsOfFaceSets() throws Exception {
    start(PolygonizerHarness.GRID);
    // GRID has six lanes with a next lane, each giving one street and one BG mesh. The four lanes
    // ending at 00, 03, 10 and 12 give none.
    String street = ",20 points,9 faces".repeat(6);
    String kerb = ",40 points,27 faces".repeat(6);
    // Before any lots are made, the LOT group is written empty.
    PolygonizerHarness.key(app, 's');
    PolygonizerHarness.key(app, 'm');
    // The POPA group holds two discs of 13 points and 12 faces each.
    assertEquals("DEF streets Transform" + street + ",DEF BG Transform" + kerb + ",DEF LOT Transform"
        + ",DEF POPA Transform" + ",13 points,12 faces".repeat(2), String.join(",", export()));

    String groups = String.join(",", exportAfterSplinesMeshAndLots());
    // nMeshesLots() gives how many lots remain, and each is exported as 4 points and 1 face.
    int lots = app.gridholder.nMeshesLots();
    assertTrue(lots > 0);
    assertEquals("DEF streets Transform" + street + ",DEF BG Transform" + kerb + ",DEF LOT Transform"
        + ",4 points,1 faces".repeat(lots) + ",DEF POPA Transform" + ",13 points,12 faces".repeat(2), groups);
    List<String> lines = Files.readAllLines(dir.resolve("data/streets.vrml"));
    // The first street face set is named FACESET_street0, and its first point, 100,300, is written
    // as x z y.
    assertEquals("geometry DEF FACESET_street0 IndexedFaceSet", lines.get(6));
    assertEquals("100.0 0.0 300.0,", lines.get(11));
    // The kerb's raised outer start corner (100,330) at 20 cm, written as x z y.
    assertTrue(lines.contains("100.0 2.0 330.0,"));
    assertEquals("", PolygonizerHarness.errors(app));
  }

  @Test
  void junctionDiscsSitAtLinkedLaneEndsAndAreExported() throws Exception {
    StreetPolygonizer55.BahnVektoren bv = start(PolygonizerHarness.GRID);
    // One disc sits where the subgrids cross at 400,300 and one at the bend at 700,300. Lane ends
    // at 00, 03, 10 and 12 link to nothing and get no disc.
    assertEquals(2, bv.nMeshesPopa());
    assertTrue(bv._popa[0].isHere(new PVector(400, 300)));
    assertTrue(bv._popa[1].isHere(new PVector(700, 300)));
    assertEquals(30f, bv._popa[0]._rPx);

    List<String> groups = exportAfterSplinesMeshAndLots();
    assertEquals(List.of("DEF POPA Transform", "13 points", "12 faces", "13 points", "12 faces"),
        groups.subList(groups.indexOf("DEF POPA Transform"), groups.size()));
    assertEquals("", PolygonizerHarness.errors(app));

    // One street with one bend: four lanes and one disc at the bend.
    bv = start(String.join("\n", "StreetGrid 1.0", "MassStab:200.0:pixels:2000:cm", "// Subgrid 0",
        "GesamtBreite:300", "00,100.0,300.0,01", "01,400.0,300.0,00,02", "02,400.0,550.0,01"));
    // The bend at 01 is the only place where lane ends link, so there is one disc.
    assertEquals(1, bv.nMeshesPopa());
    assertTrue(bv._popa[0].isHere(new PVector(400, 300)));
    assertEquals("", PolygonizerHarness.errors(app));
  }

  @Test
  void newReadsTheFileAgain() throws Exception {
    start(PolygonizerHarness.GRID);
    PolygonizerHarness.key(app, 's');
    // The file is replaced after 's', and 'n' reads it again. That gives two lanes, a new scale of
    // 100 px for 2000 cm (0.05 px/cm), and no curves left from the earlier 's'.
    PolygonizerHarness.writeGrid(dir, String.join("\n",
        "StreetGrid 1.0", "MassStab:100.0:pixels:2000:cm", "// Subgrid 0", "GesamtBreite:300",
        "00,100.0,100.0,01", "01,500.0,100.0,00"));
    PolygonizerHarness.key(app, 'n');

    StreetPolygonizer55.BahnVektoren bv = app.gridholder.bv;
    assertEquals("00>01,01>00", lanes(bv));
    assertEquals(0.05f, app.gPixelProCm, 1e-6f);
    assertNull(bv.getBahnVektor(0)._curveRSite);
    PolygonizerHarness.frames(app, 30);
    PolygonizerHarness.key(app, 's');
    // After 30 frames, 's' makes splines, index 0, the current mode again.
    assertEquals(0, PolygonizerHarness.menu(app)._currentMode);
    assertEquals("", PolygonizerHarness.errors(app));
  }

  @Test
  void wrongFirstLineAndNodeWithoutLinksAreReported() throws Exception {
    // With the wrong version on the first line, no lanes are made and one error is stored.
    start("StreetGrid 2.0\nMassStab:200.0:pixels:2000:cm");
    assertEquals(0, app.gridholder.bv.nBahnVektoren());
    // The lane highlight moves every 16 frames; without lanes it must keep wrapping to no lane.
    PolygonizerHarness.frames(app, 1700);
    assertNull(app.gridholder._strassenIterator._cursorElement);
    assertEquals("File has wrong format! StreetGrid 2.0", PolygonizerHarness.errors(app));

    // Resets the error count so that the next check sees only the reload's message.
    app.error.nStored = 0;
    PolygonizerHarness.writeGrid(dir, String.join("\n",
        "StreetGrid 1.0", "MassStab:200.0:pixels:2000:cm", "// Subgrid 0", "GesamtBreite:300",
        "00,100.0,100.0,01", "01,500.0,100.0"));
    // Node 01 lists no links, so no lane is made and the error quotes the offending node line.
    PolygonizerHarness.key(app, 'n');
    assertEquals(0, app.gridholder.bv.nBahnVektoren());
    assertEquals("Ein Node hat keine Verbindungen in Line :5 01,500.0,100.0", PolygonizerHarness.errors(app));
  }
}
