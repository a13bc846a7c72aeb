package com.solviria.app.reader.page.multirole

import app.reader.databinding.LottieListBinding

// The config page's views under their layout ids (activity_multi_role_dialogue_config); the
// binding's base class holds them under generic names.
internal val LottieListBinding.parseProgressContent get() = clHeader
internal val LottieListBinding.parsingContent get() = clBody
internal val LottieListBinding.retryRequiredContent get() = layoutContent
internal val LottieListBinding.loadingDetailContent get() = layoutEmpty
internal val LottieListBinding.rvConfigContent get() = rvList
internal val LottieListBinding.pbParseProgress get() = progressBar
internal val LottieListBinding.tvParseProgress get() = tvSubtitle
