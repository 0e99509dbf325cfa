/*
 * A checked exception that copyDirectory throws when a migration is cancelled; it carries the
 * migrator so run() can tell cancellation apart from real errors.
 */
package com.ixlevia.photostudio.utils;

final class MigrationAbortedException extends Exception
{
  final StorageMigrator migrator;

  MigrationAbortedException(StorageMigrator migrator)
  {
    this.migrator = migrator;
  }

  public final String toString()
  {
    return "Operation was aborted";
  }
}
