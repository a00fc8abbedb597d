import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;

/**
 * Drives StreetPolygonizer55 as its animation thread would: the sketch's own setup(), then its own
 * keyPressed() with draw() after each key.
 */
final class PolygonizerHarness {

  /** Two subgrids, as GridTopolMaker53 saves them, crossing at the shared point 400,300. */
  static final String GRID = String.join("\n",
      "StreetGrid 1.0",
      "MassStab:200.0:pixels:2000:cm",
      "// Subgrid 0",
      "GesamtBreite:300",
      "00,100.0,300.0,01",
      "01,400.0,300.0,00,02",
      "02,700.0,300.0,01,03",
      "03,700.0,550.0,02",
      "// Subgrid 1",
      "GesamtBreite:300",
      "10,400.0,50.0,11",
      "11,400.0,300.0,10,12",
      "12,400.0,550.0,11");

  private PolygonizerHarness() {
  }

  static StreetPolygonizer55 start(Path dir, String grid) throws IOException {
    // The grid file has to exist before setup(), which reads data/Streets.grid.
    writeGrid(dir, grid);
    StreetPolygonizer55 app = new StreetPolygonizer55();
    app.sketchPath = dir.toString();
    PGraphicsJava2D pg = new PGraphicsJava2D();
    pg.setParent(app);
    pg.setPrimary(true);
    pg.setSize(1200, 800);
    app.g = pg;
    app.setup();
    app.g.beginDraw();
    app.draw();
    return app;
  }

  static void writeGrid(Path dir, String grid) throws IOException {
    Files.createDirectories(dir.resolve("data"));
    // The file ends with a newline, as a saved grid does.
    Files.writeString(dir.resolve("data/Streets.grid"), grid + "\n");
  }

  static void key(StreetPolygonizer55 app, char k) {
    app.key = k;
    // keyCode 0 keeps a plain key from being read as an arrow.
    app.keyCode = 0;
    app.keyPressed();
    app.draw();
  }

  static void arrow(StreetPolygonizer55 app, int code) {
    // Arrow keys arrive as CODED with their code in keyCode.
    app.key = PApplet.CODED;
    app.keyCode = code;
    app.keyPressed();
    app.draw();
  }

  static void frames(StreetPolygonizer55 app, int n) {
    for (int i = 0; i < n; i++) {
      app.draw();
    }
  }

  /** Draws until the lot reduction, one lot a frame, has no overlaps left (500 frames at most). */
  static void framesWhileLotsOverlap(StreetPolygonizer55 app) {
    // The 500-frame bound ends the loop even if overlaps never go away.
    for (int i = 0; i < 500 && app.gridholder.bv._lbl._weHaveOverlaps; i++) {
      app.draw();
    }
  }

  /** The menu, which is subscribed at the dispatcher through its signal receiver. */
  static StreetPolygonizer55.ModeMenu menu(StreetPolygonizer55 app) {
    return app.gSignalDispatcher._receivers.stream()
        .filter(StreetPolygonizer55.ModeMenuSignalReceiver.class::isInstance)
        .map(r -> ((StreetPolygonizer55.ModeMenuSignalReceiver) r)._receiver).findFirst().orElseThrow();
  }

  static String errors(StreetPolygonizer55 app) {
    return String.join(" | ", Arrays.copyOf(app.error.stored, app.error.nStored));
  }
}
