package com.zalvono.migration.guice;

import com.google.inject.TypeLiteral;
import com.zalvono.migration.Migration;
import com.zalvono.migration.Migrator;
import com.zalvono.migration.domain.service.MigrationMapper;

import java.util.ArrayList;
import java.util.List;

import org.mybatis.guice.MyBatisModule;

/**
 * <p> This module provides functionality to migrate configuration or data. It binds the list of migrations and an
 * eager singleton Migrator class, which will run each of the migrations through the runMigrations method.
 * </p>
 * <p> This Guice module class relies on MyBatisModule to configure the mapper needed to run the migrations.
 * </p>
 */
public abstract class AbstractMigrationModule extends MyBatisModule {
  /**
   * Because Migrator is bound as an eager singleton, the migrations run while the injector is
   * being built.
   */
  @Override
  protected void initialize() {
    // Configure the service and dao layers
    addMapperClass(MigrationMapper.class);

    // Configure the list of migrations to run. This is a list of Migration classes
    List<Class<? extends Migration>> migrations = new ArrayList<>();
    // The order subclasses add classes in is the order they run. An empty list still takes the
    // lock.
    addMigrations(migrations);
    // The TypeLiteral keeps the generic type, so this binding matches the Migrator constructor
    // parameter.
    bind(new TypeLiteral<List<Class<? extends Migration>>>() {
    }).toInstance(migrations);

    // Configure the Migrator class
    bind(Migrator.class).asEagerSingleton();
  }

  /**
   * Allows subclasses to provide the migrations that might need to run.
   *
   * @param migrations The list to add migration class references to.
   */
  protected abstract void addMigrations(List<Class<? extends Migration>> migrations);
}
