/*
 * Builds a GridTopolMaker53 sketch that has no window and feeds it input for the tests. start()
 * points the sketch path at the test directory, attaches a 1200 by 800 Java2D renderer as the
 * primary graphics, runs setup() and draws one frame. The lookup helpers pick receivers at the
 * dispatcher by type and subscription position, and errors() joins the stored messages.
 */
import java.nio.file.Path;
import java.util.Arrays;

import processing.core.PGraphicsJava2D;

/**
 * Drives GridTopolMaker53 as its animation thread would: the sketch's own setup(), then its own
 * mousePressed() / mouseReleased() / keyReleased() with draw() between events.
 */
final class TopolHarness {

  private TopolHarness() {
  }

  static GridTopolMaker53 start(Path dir) {
    GridTopolMaker53 app = new GridTopolMaker53();
    app.sketchPath = dir.toString();
    PGraphicsJava2D pg = new PGraphicsJava2D();
    pg.setParent(app);
    pg.setPrimary(true);
    pg.setSize(1200, 800);
    app.g = pg;
    app.setup();
    // beginDraw() is called once here, and the harness calls no endDraw(), so every later draw()
    // renders into this one open frame.
    app.g.beginDraw();
    app.draw();
    return app;
  }

  static void press(GridTopolMaker53 app, int x, int y) {
    app.mouseX = x;
    app.mouseY = y;
    app.mousePressed();
    app.draw();
  }

  static void release(GridTopolMaker53 app, int x, int y) {
    app.mouseX = x;
    app.mouseY = y;
    app.mouseReleased();
    app.draw();
  }

  /**
   * Press and release happen at the same point, each followed by one frame.
   */
  static void click(GridTopolMaker53 app, int x, int y) {
    press(app, x, y);
    release(app, x, y);
  }

  /**
   * Only key is set, and only keyReleased() is called.
   */
  static void key(GridTopolMaker53 app, char k) {
    app.key = k;
    app.keyReleased();
    app.draw();
  }

  static void frames(GridTopolMaker53 app, int n) {
    for (int i = 0; i < n; i++) {
      app.draw();
    }
  }

  /** The receiver of the given type that is subscribed at the dispatcher, in subscription order. */
  static <T> T receiver(GridTopolMaker53 app, Class<T> type, int nth) {
    return app.gSignalDispatcher._receivers.stream().filter(type::isInstance).map(type::cast)
        .skip(nth).findFirst().orElseThrow();
  }

  static GridTopolMaker53.SubGridHolder holder(GridTopolMaker53 app) {
    return receiver(app, GridTopolMaker53.SubGridHolderSignalReceiver.class, 0)._receiver;
  }

  static GridTopolMaker53.ModeMenu subgridMenu(GridTopolMaker53 app) {
    // Index 1 picks the second ModeMenuSignalReceiver, which is the subgrid menu.
    return receiver(app, GridTopolMaker53.ModeMenuSignalReceiver.class, 1)._receiver;
  }

  static String errors(GridTopolMaker53 app) {
    // Only the first nStored entries are messages, and an empty store gives "".
    return String.join(" | ", Arrays.copyOf(app.error.stored, app.error.nStored));
  }
}
