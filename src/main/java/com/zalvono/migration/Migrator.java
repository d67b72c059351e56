package com.zalvono.migration;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.zalvono.migration.domain.MigrationRecord;
import com.zalvono.migration.domain.service.MigrationMapper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> This class is used by applications to run migrations of data or configuration from one version to the next. A
 * migration can only be run once. The migrations are run inside of a transaction and using a lock against a row in the
 * locks table.
 * </p>
 * <p> Use {@literal @Inject} to have this class constructed with all the migrations injected into it.
 * </p>
 */
@Singleton
public class Migrator {
  private static final Logger logger = LoggerFactory.getLogger(Migrator.class);

  /**
   * Constructs the Migrator class and runs the given migrations that haven't already been run.
   *
   * @param migrations The migrations to run.
   * @param injector   The Guice injector used to create new instances of migrations.
   * @param mapper     The mapper that can be used to query the database to see if a migration has been run.
   */
  @Inject
  public Migrator(List<Class<? extends Migration>> migrations, Injector injector, MigrationMapper mapper) {
    runMigrations(migrations, injector, mapper);
  }

  /**
   * Runs the migrations
   *
   * @param migrations The migrations to run.
   * @param injector   The Guice injector used to create new instances of migrations.
   * @param mapper     The mapper that can be used to query the database to see if a migration has been run.
   */
  @Transactional
  public void runMigrations(List<Class<? extends Migration>> migrations, Injector injector, MigrationMapper mapper) {
    // Use the lock statement which uses FOR UPDATE
    mapper.lock();

    // The list order is the run order, and each migration's class name is its key in the
    // migrations table.
    for (Class<? extends Migration> migrationClass : migrations) {
      // Use the class name as the identifier
      String name = migrationClass.getName();

      try {
        // The instance is created before the record check, so cleanup runs for every migration on
        // every launch, including ones that ran earlier.
        Migration migration = injector.getInstance(migrationClass);
        MigrationRecord record = mapper.retrieveMigration(name);
        if (record == null) {
          logger.info("Run Once [" + name + "]");
          try {
            migration.runOnce();
          } catch (Throwable t) {
            // Release what runOnce started before it failed, then report its failure below.
            try {
              migration.cleanup();
            } catch (Throwable c) {
              t.addSuppressed(c);
            }
            throw t;
          }
          // The record is written only after runOnce returns. If runOnce throws, the insert is
          // skipped, so the migration runs again next launch.
          mapper.create(new MigrationRecord(name, ZonedDateTime.now(ZoneOffset.UTC)));
        }

        // Cleanup of a migration that ran earlier is logged at debug level only.
        if (record == null) {
          logger.info("Run Cleanup [" + name + "]");
        } else {
          logger.debug("Run Cleanup [" + name + "]");
        }

        migration.cleanup();
      } catch (Throwable t) {
        // Failures are logged and not rethrown, and the loop moves on to the next migration.
        logger.error("Unable to run migration [" + name + "]", t);
      }
    }
  }
}
