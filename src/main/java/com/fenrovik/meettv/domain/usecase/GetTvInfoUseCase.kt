/*
 * Thin wrapper that lets callers get the TV configuration stream by invoking the use case like a
 * function.
 */
package com.fenrovik.meettv.domain.usecase

import com.fenrovik.meettv.domain.model.TvInfo
import com.fenrovik.meettv.domain.repository.TvInfoRepository
import kotlinx.coroutines.flow.Flow

class GetTvInfoUseCase(private val repository: TvInfoRepository) {
    operator fun invoke(): Flow<TvInfo?> = repository.getTvInfo()
}
