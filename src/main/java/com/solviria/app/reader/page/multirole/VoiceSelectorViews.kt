package com.solviria.app.reader.page.multirole

import app.reader.databinding.VipDialogBinding

// The voice selector's views under their layout ids (popup_multi_role_voice_selector); the
// binding's base class holds them under generic names.
internal val VipDialogBinding.btnConfirmVoice get() = btnClose
internal val VipDialogBinding.layoutLanguage get() = flContainerB
internal val VipDialogBinding.layoutLanguageBack get() = flContainerC
internal val VipDialogBinding.layoutLanguagePage get() = clContentB
internal val VipDialogBinding.layoutPopupRoot get() = clContentC
internal val VipDialogBinding.layoutVoicePage get() = clContentD
internal val VipDialogBinding.rvMyVoices get() = rvHorizontal
internal val VipDialogBinding.tvMyVoicesLabel get() = tvPrice
