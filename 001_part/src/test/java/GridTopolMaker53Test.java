/*
 * Runs each job of the GridTopolMaker53 sketch end to end through its own mouse and key handlers:
 * the startup layout, placing and linking nodes, switching subgrids, moving and snapping nodes,
 * toggling links in the graph table, the light table, setting the scale bar, saving, and escaping
 * a mode. Each test builds a fresh sketch in its own temporary directory through start(), which
 * also hands back the subgrid holder. Most tests finish by checking the stored error text, which
 * is usually empty.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PVector;

/** One test per job of GridTopolMaker53 (G1 to G9 in the job list), through the sketch's handlers. */
class GridTopolMaker53Test {

  @TempDir
  Path dir;

  private GridTopolMaker53 app;

  /**
   * Sets the field app as a side effect, so each test calls this before touching app.
   */
  private GridTopolMaker53.SubGridHolder start() {
    app = TopolHarness.start(dir);
    return TopolHarness.holder(app);
  }

  /**
   * Key and label are joined with no separator and the modes with commas, so the escape entry,
   * whose key is a space, reads " escape".
   */
  private static String labels(GridTopolMaker53.ModeMenu menu) {
    return menu.modes.stream().map(m -> m.getKey() + m.getLabel()).collect(Collectors.joining(","));
  }

  @Test
  void startShowsMenusMapGridAreaAndTable() {
    GridTopolMaker53.SubGridHolder holder = start();
    // Three more frames are drawn before the checks, so the layout must hold up under repeated
    // draw() calls and not just right after setup.
    TopolHarness.frames(app, 3);

    // The main menu in order. Tests rely on this order, for example index 0 for setNode and index
    // 2 for escape.
    assertEquals("nsetNode,ssave, escape,+light++,-light--,mmassStab", labels(app.mome));
    // The subgrid menu is the second ModeMenuSignalReceiver at the dispatcher. Its keys 0 to 9
    // select subgrids 0 to 9.
    GridTopolMaker53.ModeMenu subgrids = TopolHarness.subgridMenu(app);
    assertEquals("0Subgrid0,1Subgrid1,2Subgrid2,3Subgrid3,4Subgrid4,5Subgrid5,6Subgrid6,7Subgrid7,"
        + "8Subgrid8,9Subgrid9", labels(subgrids));
    assertEquals(0, app.mome._currentMode);
    assertEquals(0, subgrids._currentMode);
    assertEquals(0, holder.iCursor);
    assertTrue(holder.grid[0].isStarted());

    GridTopolMaker53.LightTable light =
        TopolHarness.receiver(app, GridTopolMaker53.LightTableSignalReceiver.class, 0)._receiver;
    // The light table slide has the same 800 by 600 size as grid 0's map area at 100,100, and
    // subgrid 0's graph table sits to its right at x=950.
    assertEquals(800, light.mySlide.width);
    assertEquals(600, light.mySlide.height);
    GridTopolMaker53.GridBox area = holder.grid[0];
    assertEquals(List.of(100f, 100f, 800f, 600f), List.of(area.x, area.y, area.b, area.h));
    assertEquals(950f, holder.table[0].x);
    assertEquals("", TopolHarness.errors(app));
  }

  @Test
  void placedNodesAreLabelledAndLinkedToTheOneBefore() {
    GridTopolMaker53.SubGridHolder holder = start();
    // In setNode mode each click on the map adds a node. Its label is its index, and it is linked
    // both ways with the node placed before it.
    TopolHarness.click(app, 200, 400);
    TopolHarness.click(app, 500, 400);
    TopolHarness.click(app, 800, 400);

    GridTopolMaker53.GridBox grid = holder.grid[0];
    GridTopolMaker53.GraphTable table = holder.table[0];
    assertEquals(3, grid.nNodes());
    assertEquals(3, table.nnodes);
    assertEquals("2", grid.getNode(2).label());
    assertEquals(new PVector(500, 400), grid.getNode(1).loc());
    // getToList(0, i) prefixes each target index with the subgrid number 0, so node 1 lists 00 and
    // 02.
    assertEquals("01", table.getToList(0, 0));
    assertEquals("00,02", table.getToList(0, 1));
    assertEquals("01", table.getToList(0, 2));

    // A new start of the mode leaves its first node unlinked.
    TopolHarness.key(app, ' ');
    // Space comes first because 'n' alone while setNode is current changes nothing.
    TopolHarness.key(app, 'n');
    TopolHarness.click(app, 300, 600);
    assertEquals("", table.getToList(0, 3));

    // Eight more clicks bring the count to ten, and the grid and the table must agree on it.
    for (int i = 0; i < 8; i++) {
      TopolHarness.click(app, 150 + 60 * i, 200);
    }
    assertEquals(10, grid.nNodes());
    assertEquals(10, table.nnodes);
    assertEquals("", TopolHarness.errors(app));
  }

  @Test
  void choosingASubgridCarriesNodePlacingOver() {
    GridTopolMaker53.SubGridHolder holder = start();
    TopolHarness.click(app, 200, 400);
    // Key '1' moves the cursor to subgrid 1, stops grid 0 and starts grid 1, so setNode carries on
    // and the next click lands in subgrid 1.
    TopolHarness.key(app, '1');

    assertEquals(1, holder.iCursor);
    assertFalse(holder.grid[0].isStarted());
    assertTrue(holder.grid[1].isStarted());
    TopolHarness.click(app, 300, 300);
    assertEquals(1, holder.grid[1].nNodes());

    // A click on the Subgrid2 menu entry (second menu row, third cell).
    TopolHarness.click(app, 2 * 126 + 10, 30);
    assertEquals(2, holder.iCursor);
    assertEquals(2, TopolHarness.subgridMenu(app)._currentMode);
    assertTrue(holder.grid[2].isStarted());
    // Subgrid 0 keeps the node it was given before the switches.
    assertEquals(1, holder.grid[0].nNodes());
    assertEquals("", TopolHarness.errors(app));
  }

  @Test
  void movedNodeStaysWhereReleasedAndSnapsOntoAnotherSubgrid() {
    GridTopolMaker53.SubGridHolder holder = start();
    // One node in subgrid 0 at 200,400 and two in subgrid 1. Space then ends setNode, so the next
    // press grabs a node instead of placing one.
    TopolHarness.click(app, 200, 400);
    TopolHarness.key(app, '1');
    TopolHarness.click(app, 600, 400);
    TopolHarness.click(app, 600, 600);
    TopolHarness.key(app, ' ');

    // The node is pressed, the mouse moves, one frame is drawn while dragging, and then the
    // release leaves the node at 650,500.
    TopolHarness.press(app, 600, 600);
    app.mouseX = 650;
    app.mouseY = 500;
    app.draw();
    TopolHarness.release(app, 650, 500);
    assertEquals(new PVector(650, 500), holder.grid[1].getNode(1).loc());

    // Node 0 of subgrid 1 is dropped at 203,402, three and two pixels off subgrid 0's node. It
    // ends up sharing that node's very loc object, at exactly 200,400.
    TopolHarness.press(app, 600, 400);
    app.mouseX = 203;
    app.mouseY = 402;
    app.draw();
    TopolHarness.release(app, 203, 402);
    assertSame(holder.grid[0].getNode(0).loc, holder.grid[1].getNode(0).loc);
    assertEquals(new PVector(200, 400), holder.grid[1].getNode(0).loc());
    assertEquals("", TopolHarness.errors(app));
  }

  @Test
  void graphTableCellTogglesADirectedLink() {
    GridTopolMaker53.SubGridHolder holder = start();
    TopolHarness.click(app, 200, 400);
    TopolHarness.click(app, 500, 400);
    TopolHarness.click(app, 800, 400);
    GridTopolMaker53.GraphTable table = holder.table[0];

    // Row 0, column 2 of the table at 950,100: label offset 25, cell pitch 17.5.
    TopolHarness.click(app, 1010, 125);
    // x = 950 + 25 + 2 * 17.5 = 1010 and y = 100 + 25 = 125. Only the 0→2 flag is set and 2→0
    // stays clear, so the link is directed.
    assertTrue(table.connectionFlags[0][2].isFlagged());
    assertFalse(table.connectionFlags[2][0].isFlagged());
    assertEquals("01,02", table.getToList(0, 0));
    assertEquals("", TopolHarness.errors(app));

    // A second click on the same cell clears the link again.
    TopolHarness.click(app, 1010, 125);
    assertEquals("01", table.getToList(0, 0));

    // A diagonal cell changes nothing and puts an error.
    TopolHarness.click(app, 975, 125);
    // 975 = 950 + 25 is column 0, the cell of row 0 with itself.
    assertFalse(table.connectionFlags[0][0].isFlagged());
    assertEquals("Ein Element in der Graphtable hat nicht genau 2 Elemente", TopolHarness.errors(app));
  }

  @Test
  void lightTableChangesWhenItsModeEnds() {
    start();
    GridTopolMaker53.LightTable light =
        TopolHarness.receiver(app, GridTopolMaker53.LightTableSignalReceiver.class, 0)._receiver;

    // '+' starts light++. Counting the frame that key() draws, alpha is still 50 after 59 frames
    // and becomes 60 on the 60th, when the mode ends.
    TopolHarness.key(app, '+');
    TopolHarness.frames(app, 58);
    assertEquals(50, light.alpha);
    TopolHarness.frames(app, 1);
    assertEquals(60, light.alpha);

    // Another mode ends light++ at once; light-- then ends on its own timeout.
    TopolHarness.key(app, '+');
    TopolHarness.key(app, '-');
    // 70 is 60 plus the 10 from the light++ that '-' ended. 60 frames later light-- takes 10 off,
    // and no main mode is current (-1).
    assertEquals(70, light.alpha);
    TopolHarness.frames(app, 60);
    assertEquals(60, light.alpha);
    assertEquals(-1, app.mome._currentMode);
    assertEquals("", TopolHarness.errors(app));
  }

  @Test
  void scaleBarTakesTheTypedLength() {
    start();
    // 'm' starts massStab. The click at 100,750 sets the start of the bar and stays in stage 0,
    // and the click at 300,750 moves to stage 1, where typed keys give the length.
    TopolHarness.key(app, 'm');
    TopolHarness.click(app, 100, 750);
    assertEquals(0, app.gStage._currentStage);
    TopolHarness.click(app, 300, 750);
    assertEquals(1, app.gStage._currentStage);

    // Types 2009, removes the 9 with BACKSPACE, adds 0 and confirms with ENTER. The escape entry
    // (index 2) then becomes current.
    for (char c : "2009".toCharArray()) {
      TopolHarness.key(app, c);
    }
    TopolHarness.key(app, PApplet.BACKSPACE);
    TopolHarness.key(app, '0');
    TopolHarness.key(app, PApplet.ENTER);

    assertEquals("2000", app.massStab._cm);
    assertEquals(0, app.gStage._currentStage);
    assertEquals(2, app.mome._currentMode);
    assertFalse(app.massStab._active);
    // The span is 300 - 100 = 200 pixels, paired with the typed 2000 cm.
    assertEquals("MassStab:200.0:pixels:2000:cm", app.massStab.dump());

    // A second bar from 100 to 400 replaces the first. '\n' is the same char as PApplet.ENTER, so
    // it confirms the length.
    TopolHarness.key(app, 'm');
    TopolHarness.click(app, 100, 750);
    TopolHarness.click(app, 400, 750);
    for (char c : "1000\n".toCharArray()) {
      TopolHarness.key(app, c);
    }
    assertEquals("MassStab:300.0:pixels:1000:cm", app.massStab.dump());
    assertEquals("", TopolHarness.errors(app));
  }

  @Test
  void saveWritesTheGridFile() throws Exception {
    start();
    // Sets a 200 px bar for 2000 cm, places two nodes in subgrid 0 and, after '2', two in subgrid
    // 2, then saves with 's'.
    TopolHarness.key(app, 'm');
    TopolHarness.click(app, 100, 750);
    TopolHarness.click(app, 300, 750);
    for (char c : "2000\n".toCharArray()) {
      TopolHarness.key(app, c);
    }
    TopolHarness.key(app, 'n');
    TopolHarness.click(app, 200, 400);
    TopolHarness.click(app, 500, 400);
    TopolHarness.key(app, '2');
    TopolHarness.click(app, 500, 150);
    TopolHarness.click(app, 500, 400);
    TopolHarness.key(app, 's');

    // Coordinates are saved relative to the map area at 100,100, so the click at 200,400 is
    // written as 100.0,300.0. Subgrid 1 has no nodes and gets no block.
    assertEquals(List.of(
        "StreetGrid 1.0",
        "MassStab:200.0:pixels:2000:cm",
        "// Subgrid 0",
        "GesamtBreite:300",
        "00,100.0,300.0,01",
        "01,400.0,300.0,00",
        "// Subgrid 2",
        "GesamtBreite:300",
        "20,400.0,50.0,21",
        "21,400.0,300.0,20"), Files.readAllLines(dir.resolve("data/Streets.grid")));
    assertEquals("", TopolHarness.errors(app));
  }

  @Test
  void saveWithoutScaleWritesOnePixelPerCentimetre() throws Exception {
    start();
    TopolHarness.key(app, 's');

    // With no bar set, the scale line is written as 1 pixel per 1 cm, and the missing bar is
    // reported.
    assertEquals(List.of("StreetGrid 1.0", "MassStab:1:pixels:1:cm"),
        Files.readAllLines(dir.resolve("data/Streets.grid")));
    assertEquals("MassStab: Es wurde kein Mass-Stab festgelegt", TopolHarness.errors(app));
  }

  @Test
  void escapeEndsTheCurrentMode() {
    GridTopolMaker53.SubGridHolder holder = start();
    // Space ends setNode at once, so grid 0 stops and a click adds no node.
    TopolHarness.key(app, ' ');
    assertFalse(holder.grid[0].isStarted());
    TopolHarness.click(app, 200, 400);
    assertEquals(0, holder.grid[0].nNodes());

    // After the first massStab click, space makes the bar inactive, so the second click no longer
    // moves to stage 1.
    TopolHarness.key(app, 'm');
    TopolHarness.click(app, 100, 750);
    assertTrue(app.massStab._active);
    TopolHarness.key(app, ' ');
    assertFalse(app.massStab._active);
    TopolHarness.click(app, 300, 750);
    assertEquals(0, app.gStage._currentStage);
    assertEquals("", TopolHarness.errors(app));
  }
}
