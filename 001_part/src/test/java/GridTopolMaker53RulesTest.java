/*
 * Checks, one rule at a time, the pieces that the jobs of GridTopolMaker53 rely on: handshake
 * registration and failure reporting, mode-menu key handling, the range of subgrid messages, graph
 * table link lists, the count-down and box geometry. Each test gets a fresh sketch from
 * TopolHarness.start in its own temporary directory. Most tests end by comparing the sketch's
 * stored error messages, joined with " | ", against the expected text, so an empty string means
 * nothing was reported.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PVector;

/** The rules that the jobs of GridTopolMaker53 rest on. */
class GridTopolMaker53RulesTest {

  /**
   * JUnit gives each test its own empty directory, and the harness uses it as the sketch path, so
   * files the sketch writes do not leak between tests.
   */
  @TempDir
  Path dir;

  private GridTopolMaker53 app;

  /**
   * Runs before every test, so no registry, menu, dispatcher or error state carries over from one
   * test to the next.
   */
  @BeforeEach
  void start() {
    app = TopolHarness.start(dir);
  }

  @Test
  void failedResponsesAreReportedAndDeregistered() {
    // The registry's backing list is read directly so that its size can be watched around each
    // response.
    List<GridTopolMaker53.Handshake> registry = app.globalHandshakeRegistry._list;
    GridTopolMaker53.ResponseBool ok = app.new ResponseBool(true);
    // Creating a ResponseBool registers one handshake, and reading value() takes it out again, so
    // the list goes from one entry to empty.
    assertEquals(1, registry.size());
    assertTrue(ok.value());
    assertTrue(registry.isEmpty());

    // FAILED.ensure() and a FailedBool each report their text, but neither leaves an entry behind
    // in the registry.
    app.new FAILED("weg").ensure();
    assertTrue(registry.isEmpty());

    assertFalse(app.new FailedBool("kaputt").value());
    assertTrue(registry.isEmpty());
    // On an empty registry assertEmptyness() adds no message, which the final comparison of the
    // error text confirms.
    app.globalHandshakeRegistry.assertEmptyness();
    assertEquals("Handshake() Failed: weg | ResponseBool failed: kaputt", TopolHarness.errors(app));
  }

  @Test
  void modeMenuIgnoresTheRunningKeyAndKeepsAModeWhoseSwitchIsDisabled() {
    GridTopolMaker53.SubGridHolder holder = TopolHarness.holder(app);
    // The receiver count is taken first because 'n' names the mode that is already current (index
    // 0). Pressing it must neither subscribe another receiver nor change the mode.
    int receivers = app.gSignalDispatcher._receivers.size();
    TopolHarness.key(app, 'n');
    assertEquals(receivers, app.gSignalDispatcher._receivers.size());
    assertEquals(0, app.mome._currentMode);

    // While the holder's switch is disabled, the space key (the escape entry) cannot end mode 0,
    // and grid 0 stays started.
    holder._mySwitch.disable();
    TopolHarness.key(app, ' ');
    assertEquals(0, app.mome._currentMode);
    assertTrue(holder.grid[0].isStarted());

    // Once the switch is re-enabled, space ends setNode: the escape entry (index 2 in the menu)
    // becomes current and grid 0 stops.
    holder._mySwitch.enable();
    TopolHarness.key(app, 'n');
    TopolHarness.key(app, ' ');
    assertEquals(2, app.mome._currentMode);
    assertFalse(holder.grid[0].isStarted());
    assertEquals("", TopolHarness.errors(app));
  }

  @Test
  void subgridMessagesOutsideZeroToNineAreRefused() {
    GridTopolMaker53.SubGridHolder holder = TopolHarness.holder(app);
    // -1 and 10 lie just outside 0..9, so both are refused and iCursor stays 0. The bound 9 is
    // accepted and moves the cursor.
    assertFalse(holder.msg("-1").value());
    assertFalse(holder.msg("10").value());
    assertEquals(0, holder.iCursor);
    assertTrue(holder.msg("9").value());
    assertEquals(9, holder.iCursor);
    // Each refused message stores two errors: one from msg() and one from the failed response.
    assertEquals("Subscriber.SubGridHolder.msg(): cannot interprete message: -1"
        + " | ResponseBool failed: SubGridholder.msg(): Kann msg nicht interpretieren:-1"
        + " | Subscriber.SubGridHolder.msg(): cannot interprete message: 10"
        + " | ResponseBool failed: SubGridholder.msg(): Kann msg nicht interpretieren:10",
        TopolHarness.errors(app));
  }

  @Test
  void graphTableListsTargetsAndAutoConnectsAgainAfterOneUnlinkedNode() {
    GridTopolMaker53.GraphTable table = app.new GraphTable(0, 0, 200, 200);
    List<GridTopolMaker53.ConnectionFlag> nodes = new ArrayList<>();
    // Four nodes 10 px apart, with auto-connect switched off just before the third node (index 2)
    // is added.
    for (int i = 0; i < 4; i++) {
      nodes.add(app.new ConnectionFlag(10 * i, 0, 6));
      if (i == 2) {
        table.autoConnectOff();
      }
      table.newGridPoint(nodes.get(i));
    }
    // Adds the single directed link 1→3 on top of the automatic links.
    table._toggleConnection(1, 3);

    // The first argument of getToList is written before each target index. Node 0 links to 1 and
    // node 1 to 0 and 3. Node 2 has no link back to 1, yet nodes 2 and 3 link to each other, so
    // auto-connect was back on for node 3.
    assertEquals("31", table.getToList(3, 0));
    assertEquals("30,33", table.getToList(3, 1));
    assertEquals("33", table.getToList(3, 2));
    assertEquals("32", table.getToList(3, 3));
    // No errors up to here. Index 4 (one past the last node) and index -1 then each give an empty
    // list and one error.
    assertEquals("", TopolHarness.errors(app));
    assertEquals("", table.getToList(3, 4));
    assertEquals("", table.getToList(3, -1));
    assertEquals("GraphTable._asssertindex(): i too big | GraphTable._asssertindex(): i<0",
        TopolHarness.errors(app));
  }

  @Test
  void countDownFiresOnceOnTheTickThatReachesZero() {
    GridTopolMaker53.CountDown three = app.new CountDown(3);
    // CountDown(3) answers true only on its third tic and false on the tics after it.
    assertEquals(List.of(false, false, true, false, false),
        List.of(three.tic(), three.tic(), three.tic(), three.tic(), three.tic()));
    GridTopolMaker53.CountDown zero = app.new CountDown(0);
    // CountDown(0) gives false on both of the two tics checked.
    assertEquals(List.of(false, false), List.of(zero.tic(), zero.tic()));
  }

  @Test
  void boxTouchesWithinToleranceAndOverlapsWithACornerInside() {
    GridTopolMaker53.Box box = app.new Box(10, 10, 20, 20, "box");
    // The box spans 10..30 on both axes. 31 is within tolerance 1 of the right edge and 31.5 is
    // not, while 9,9 is one unit off the top-left corner.
    assertTrue(box.touches(new PVector(31, 20), 1));
    assertFalse(box.touches(new PVector(31.5f, 20), 1));
    assertTrue(box.touches(new PVector(9, 9), 1));

    // The first box has its top-left corner inside and the second lies wholly inside. The third
    // starts at x=30 and only shares the right edge, which does not count as an overlap.
    assertTrue(box.overlaps(app.new Box(25, 25, 20, 20, "corner inside")));
    assertTrue(box.overlaps(app.new Box(15, 15, 5, 5, "inside")));
    assertFalse(box.overlaps(app.new Box(30, 10, 20, 20, "shares an edge")));
  }
}
