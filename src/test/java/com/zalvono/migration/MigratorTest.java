/*
 * Checks the migration run that happens while a Guice injector is built from the example module.
 * Each test starts from a freshly created schema, then calls launch with the migration classes to
 * run. The test migrations append to the shared calls list, and the tests compare that list with
 * the expected order. A second launch against the same schema shows which migrations count as
 * already recorded.
 */
package com.zalvono.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.migration.domain.MigrationRecord;
import com.zalvono.migration.domain.service.MigrationMapper;
import com.zalvono.migration.example.Example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MigratorTest {
  /**
   * Static so that the migration instances Guice creates can append to it without a reference to
   * the test; each launch empties it, so it holds only the latest launch's calls.
   */
  static final List<String> calls = new ArrayList<>();

  public static class First implements Migration {
    @Inject
    MigrationMapper mapper;

    @Override
    public void runOnce() throws Exception {
      calls.add(getClass().getSimpleName() + ".runOnce");
    }

    @Override
    public void cleanup() {
      // Looks up the row stored under the class's full name, so the entry shows whether cleanup
      // ran after the migration was recorded.
      boolean recorded = mapper.retrieveMigration(getClass().getName()) != null;
      calls.add(getClass().getSimpleName() + ".cleanup" + (recorded ? "" : " before its row"));
    }
  }

  public static class Second extends First {
  }

  public static class Failing extends First {
    @Override
    public void runOnce() throws Exception {
      super.runOnce();
      throw new IllegalStateException("failed on purpose");
    }
  }

  public static class LockProbe extends First {
    @Override
    public void runOnce() throws Exception {
      calls.add("locked during runOnce: " + rowIsLocked());
    }
  }

  static Connection connect() throws SQLException {
    Properties properties = Example.connectionProperties();
    return DriverManager.getConnection(properties.getProperty("JDBC.url"),
        properties.getProperty("JDBC.username"), properties.getProperty("JDBC.password"));
  }

  /**
   * Uses a separate connection with NOWAIT, so a lock held by the migration run makes the query
   * fail at once instead of waiting; any SQLException here is counted as locked.
   */
  static boolean rowIsLocked() throws SQLException {
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      statement.executeQuery("SELECT type FROM locks WHERE type = 'com.zalvono.migration.Migrator' FOR UPDATE NOWAIT");
      return false;
    } catch (SQLException e) {
      return true;
    }
  }

  @SafeVarargs
  static Injector launch(Class<? extends Migration>... migrations) {
    calls.clear();
    // The anonymous subclass keeps the example's data source and transaction setup but replaces
    // its two example migrations with the given classes, in the given order.
    return Guice.createInjector(new Example.ExampleModule() {
      @Override
      protected void addMigrations(List<Class<? extends Migration>> list) {
        list.addAll(List.of(migrations));
      }
    });
  }

  @BeforeEach
  void freshSchema() throws Exception {
    try (Connection connection = connect()) {
      // Dropping both tables removes rows recorded by earlier tests; the schema script then
      // recreates them.
      connection.createStatement().execute("DROP TABLE IF EXISTS migrations, locks");
      ScriptRunner runner = new ScriptRunner(connection);
      // A null log writer keeps the script runner from echoing the schema statements.
      runner.setLogWriter(null);
      runner.runScript(Resources.getResourceAsReader("com/zalvono/migration/schema.sql"));
    }
  }

  @Test
  void firstLaunchRunsEachMigrationInListOrderAndRecordsItBeforeCleanup() {
    launch(Second.class, First.class);
    assertEquals(List.of("Second.runOnce", "Second.cleanup", "First.runOnce", "First.cleanup"), calls);
  }

  @Test
  void laterLaunchOnlyCleansUpRecordedMigrations() {
    launch(First.class);
    // First was recorded by the previous launch, so only its cleanup is expected, followed by
    // Second's full run.
    launch(First.class, Second.class);
    assertEquals(List.of("First.cleanup", "Second.runOnce", "Second.cleanup"), calls);
  }

  @Test
  void failingMigrationIsCleanedUpButLeftUnrecordedAndRunsAgainNextLaunch() {
    Injector injector = launch(Failing.class, First.class);
    assertEquals(List.of("Failing.runOnce", "Failing.cleanup before its row", "First.runOnce", "First.cleanup"), calls);
    // The failed migration must have no row, which is why the next launch runs it again.
    assertNull(injector.getInstance(MigrationMapper.class).retrieveMigration(Failing.class.getName()));
    launch(Failing.class);
    assertEquals(List.of("Failing.runOnce", "Failing.cleanup before its row"), calls);
  }

  @Test
  void migrationsRunHoldingTheLockRowUntilTheInjectorIsBuilt() throws Exception {
    launch(LockProbe.class);
    assertEquals(List.of("locked during runOnce: true", "LockProbe.cleanup"), calls);
    assertFalse(rowIsLocked());
  }

  @Test
  void retrieveMigrationGivesTheRunRecordOrNull() {
    // The one-second margin allows for a stored timestamp with coarser precision than the clock.
    ZonedDateTime before = ZonedDateTime.now().minusSeconds(1);
    MigrationMapper mapper = launch(First.class).getInstance(MigrationMapper.class);
    MigrationRecord record = mapper.retrieveMigration(First.class.getName());
    assertEquals(First.class.getName(), record.name);
    assertTrue(record.runInstant.isAfter(before) && record.runInstant.isBefore(ZonedDateTime.now()));
    assertNull(mapper.retrieveMigration("never.Ran"));
  }
}
