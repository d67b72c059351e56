package com.zalvono.migration.example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.zalvono.migration.Migration;
import com.zalvono.migration.domain.MigrationRecord;
import com.zalvono.migration.domain.service.MigrationMapper;
import com.zalvono.migration.guice.AbstractMigrationModule;

import java.util.List;
import java.util.Properties;

import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.mybatis.guice.datasource.builtin.PooledDataSourceProvider;

/**
 * <p> An example caller of the library: a module that points MyBatis at MariaDB and lists two migrations. Building
 * the injector runs the migrations that haven't run yet.
 * </p>
 */
public class Example {
  /**
   * Says on standard output when its runOnce and its cleanup run.
   */
  public static class PrintingMigration implements Migration {
    @Override
    public void cleanup() {
      System.out.println(getClass().getSimpleName() + " cleanup");
    }

    @Override
    public void runOnce() {
      System.out.println(getClass().getSimpleName() + " runOnce");
    }
  }

  public static class CreateSettings extends PrintingMigration {
  }

  public static class RenameUsers extends PrintingMigration {
  }

  public static class ExampleModule extends AbstractMigrationModule {
    @Override
    protected void initialize() {
      environmentId("example");
      bindDataSourceProviderType(PooledDataSourceProvider.class);
      bindTransactionFactoryType(JdbcTransactionFactory.class);
      Names.bindProperties(binder(), connectionProperties());
      super.initialize();
    }

    @Override
    protected void addMigrations(List<Class<? extends Migration>> migrations) {
      migrations.add(CreateSettings.class);
      migrations.add(RenameUsers.class);
    }
  }

  /**
   * The MariaDB connection, each setting overridable by the system property of the same name.
   */
  public static Properties connectionProperties() {
    Properties properties = new Properties();
    properties.setProperty("JDBC.driver", "org.mariadb.jdbc.Driver");
    properties.setProperty("JDBC.url", System.getProperty("JDBC.url", "jdbc:mariadb://localhost:3306/test"));
    properties.setProperty("JDBC.username", System.getProperty("JDBC.username", "root"));
    properties.setProperty("JDBC.password", System.getProperty("JDBC.password", ""));
    return properties;
  }

  public static void main(String[] args) {
    Injector injector = Guice.createInjector(new ExampleModule());
    MigrationMapper mapper = injector.getInstance(MigrationMapper.class);
    for (Class<?> migration : List.of(CreateSettings.class, RenameUsers.class)) {
      MigrationRecord record = mapper.retrieveMigration(migration.getName());
      System.out.println(migration.getSimpleName() + ": " + (record == null ? null : record.name + " ran at " + record.runInstant));
    }
  }
}
