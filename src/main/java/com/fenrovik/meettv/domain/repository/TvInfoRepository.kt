/*
 * Contract for streaming the TV configuration and reporting a premium purchase, returning whether
 * it succeeded.
 */
package com.fenrovik.meettv.domain.repository

import com.fenrovik.meettv.domain.model.TvInfo
import kotlinx.coroutines.flow.Flow

interface TvInfoRepository {
    fun getTvInfo(): Flow<TvInfo?>
    suspend fun upgradeTv(tvId: String, productId: String, purchaseToken: String): Boolean
}
