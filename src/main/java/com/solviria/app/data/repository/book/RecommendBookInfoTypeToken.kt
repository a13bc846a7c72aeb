/*
 * Type token carrying RecommendBookInfo as its generic argument for MoshiProvider's JSON handling.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.book.RecommendBookInfo

class RecommendBookInfoTypeToken : MoshiProvider.JsonTypeToken<RecommendBookInfo>()
