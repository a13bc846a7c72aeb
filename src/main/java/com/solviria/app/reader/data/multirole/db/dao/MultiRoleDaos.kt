package com.solviria.app.reader.data.multirole.db.dao

import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookStateEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanDetailEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleSelectionEntity
import kotlinx.coroutines.flow.Flow

interface BookStateDao {
    fun observeBookState(bookId: String): Flow<MultiRoleBookStateEntity?>
    suspend fun getBookState(bookId: String): MultiRoleBookStateEntity?
    suspend fun upsert(entity: MultiRoleBookStateEntity)
    suspend fun deleteByBookId(bookId: String)

    /** Every row, for moving a guest's rows to a member. */
    suspend fun getAll(): List<MultiRoleBookStateEntity>
    suspend fun insertAll(items: List<MultiRoleBookStateEntity>)
    suspend fun clear()
}

interface SelectionDao {
    fun observeSelection(bookId: String): Flow<MultiRoleSelectionEntity?>
    suspend fun getSelection(bookId: String): MultiRoleSelectionEntity?
    suspend fun upsert(entity: MultiRoleSelectionEntity)
    suspend fun deleteByBookId(bookId: String)

    /** Every row, for moving a guest's rows to a member. */
    suspend fun getAll(): List<MultiRoleSelectionEntity>
    suspend fun insertAll(items: List<MultiRoleSelectionEntity>)
    suspend fun clear()
}

interface MultiRolePlanSummaryDao {
    fun observePlanSummaries(bookId: String): Flow<List<MultiRolePlanSummaryEntity>>
    suspend fun getPlanSummaries(bookId: String): List<MultiRolePlanSummaryEntity>
    /** Drops the book's summaries and writes [items] in their place. */
    suspend fun replaceAll(bookId: String, items: List<MultiRolePlanSummaryEntity>)
    suspend fun deletePlanSummary(bookId: String, planId: String)
    suspend fun deleteByBookId(bookId: String)

    /** Every row, for moving a guest's rows to a member. */
    suspend fun getAll(): List<MultiRolePlanSummaryEntity>
    suspend fun insertAll(items: List<MultiRolePlanSummaryEntity>)
    suspend fun clear()
}

interface PlanDetailDao {
    fun observePlanDetail(bookId: String, planId: String): Flow<MultiRolePlanDetailEntity?>
    suspend fun upsert(entity: MultiRolePlanDetailEntity)
    suspend fun deletePlanDetail(bookId: String, planId: String)
    suspend fun deleteByBookId(bookId: String)

    /** Every row, for moving a guest's rows to a member. */
    suspend fun getAll(): List<MultiRolePlanDetailEntity>
    suspend fun insertAll(items: List<MultiRolePlanDetailEntity>)
    suspend fun clear()
}
