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

  private GridTopolMaker53.SubGridHolder start() {
    app = TopolHarness.start(dir);
    return TopolHarness.holder(app);
  }

  private static String labels(GridTopolMaker53.ModeMenu menu) {
    return menu.modes.stream().map(m -> m.getKey() + m.getLabel()).collect(Collectors.joining(","));
  }

  @Test
  void startShowsMenusMapGridAreaAndTable() {
    GridTopolMaker53.SubGridHolder holder = start();
    TopolHarness.frames(app, 3);

    assertEquals("nsetNode,ssave, escape,+light++,-light--,mmassStab", labels(app.mome));
    GridTopolMaker53.ModeMenu subgrids = TopolHarness.subgridMenu(app);
    assertEquals("0Subgrid0,1Subgrid1,2Subgrid2,3Subgrid3,4Subgrid4,5Subgrid5,6Subgrid6,7Subgrid7,"
        + "8Subgrid8,9Subgrid9", labels(subgrids));
    assertEquals(0, app.mome._currentMode);
    assertEquals(0, subgrids._currentMode);
    assertEquals(0, holder.iCursor);
    assertTrue(holder.grid[0].isStarted());

    GridTopolMaker53.LightTable light =
        TopolHarness.receiver(app, GridTopolMaker53.LightTableSignalReceiver.class, 0)._receiver;
    assertEquals(800, light.mySlide.width);
    assertEquals(600, light.mySlide.height);
    GridTopolMaker53.GridBox area = holder.grid[0];
    assertEquals(List.of(100f, 100f, 800f, 600f), List.of(area.x, area.y, area.b, area.h));
    assertEquals(950f, holder.table[0].x);
    assertEquals("", TopolHarness.errors(app));
  }
}
