package ru.gartania.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Единая база метаданных папок, кадров и журнала целостности.
 * File-backed ("gartania.db"), не in-memory.
 *
 * Registers MIGRATION_1_2 so existing version 1 files are upgraded in place instead of failing to
 * open.
 */
@Database(
    entities = [FolderEntity::class, ShotEntity::class, IntegrityLogEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class GartaNiaDatabase : RoomDatabase() {
    abstract fun folderDao(): FolderDao
    abstract fun shotDao(): ShotDao
    abstract fun integrityLogDao(): IntegrityLogDao

    companion object {
        @Volatile private var instance: GartaNiaDatabase? = null

        /** v1 -> v2: колонки hasProtocol и protocolPassword в folders. */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows need a value for a NOT NULL column, so the default 0 (false) fills
                // them, matching the entity's default.
                db.execSQL("ALTER TABLE folders ADD COLUMN hasProtocol INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE folders ADD COLUMN protocolPassword TEXT")
            }
        }

        fun get(context: Context): GartaNiaDatabase {
            // Double-checked locking: @Volatile makes a built instance visible to other threads,
            // and the second null check stops two threads from both building one.
            // applicationContext keeps the singleton from holding an Activity.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    GartaNiaDatabase::class.java,
                    "gartania.db",
                ).addMigrations(MIGRATION_1_2).build().also { instance = it }
            }
        }
    }
}
