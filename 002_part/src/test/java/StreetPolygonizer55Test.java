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

  private StreetPolygonizer55.BahnVektoren start(String grid) throws Exception {
    app = PolygonizerHarness.start(dir, grid);
    return app.gridholder.bv;
  }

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
    assertEquals(6, nodes._nodes.size());
    assertEquals("01", nodes._synonymToLabel("11"));
    assertEquals("00>01,01>00,01>02,01>10,01>12,02>01,02>03,03>02,10>01,12>01", lanes(bv));
    assertEquals(0.1f, app.gPixelProCm, 1e-6f);

    // Lane 0 (00>01) turns right into lane 4 (01>12): both share the corrected outer corner.
    assertEquals(bv.getBahnVektor(4), bv.getBahnVektor(0).getNext());
    assertEquals(new PVector(370, 330), bv.getBahnVektor(0).loc1bCorrected);
    assertEquals(new PVector(370, 330), bv.getBahnVektor(4).loc0bCorrected);

    StreetPolygonizer55.BahnVektor highlighted = app.gridholder._strassenIterator._cursorElement;
    PolygonizerHarness.frames(app, 16);
    assertNotSame(highlighted, app.gridholder._strassenIterator._cursorElement);
    assertEquals("", PolygonizerHarness.errors(app));
  }

  /** The groups of an exported file, each with the point and face counts of its face sets. */
  private List<String> exportAfterSplinesMeshAndLots() throws Exception {
    PolygonizerHarness.key(app, 's');
    PolygonizerHarness.key(app, 'm');
    PolygonizerHarness.key(app, 'l');
    for (int i = 0; i < 500 && app.gridholder.bv._lbl._weHaveOverlaps; i++) {
      app.draw();
    }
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
  void junctionDiscsSitAtLinkedLaneEndsAndAreExported() throws Exception {
    StreetPolygonizer55.BahnVektoren bv = start(PolygonizerHarness.GRID);
    assertEquals(2, bv.nMeshesPopa());
    assertTrue(bv._popa[0].isHere(new PVector(400, 300)));
    assertTrue(bv._popa[1].isHere(new PVector(700, 300)));
    assertEquals(30f, bv._popa[0]._rPx);

    List<String> groups = exportAfterSplinesMeshAndLots();
    assertEquals(List.of("DEF POPA Transform", "13 points", "12 faces", "13 points", "12 faces"),
        groups.subList(groups.indexOf("DEF POPA Transform"), groups.size()));
    assertEquals("", PolygonizerHarness.errors(app));
  }
}
