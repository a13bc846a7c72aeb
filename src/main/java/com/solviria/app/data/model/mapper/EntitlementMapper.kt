/*
 * Converts entitlements between the server form, the cached preference form and the domain form;
 * only the server form can lack a validity flag.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.Entitlement
import com.solviria.app.data.model.dto.response.EntitlementDTO
import com.solviria.app.data.model.pref.EntitlementsCachePref

/** A missing validity reads as not valid. */
fun EntitlementDTO.toEntitlement(): Entitlement = Entitlement(entitlementCode, valid == true, expireAt)

/**
 * The cached and domain forms carry the same three fields, so they copy straight across.
 */
fun EntitlementsCachePref.EntitlementPref.toEntitlement(): Entitlement = Entitlement(entitlementCode, valid, expireAt)

fun Entitlement.toEntitlementPref(): EntitlementsCachePref.EntitlementPref =
    EntitlementsCachePref.EntitlementPref(entitlementCode, valid, expireAt)
