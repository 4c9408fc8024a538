/*
 * Builds the Koin graph for the external-link domain. A disabled scope API and an Ed25519 verifier
 * pinned to LINK_SCOPE_PINNED_KEYS feed SignedLinkScopeSource. That source is also exposed as
 * SignedScopeSource, so both types resolve to one instance. LocalLinkScopeTables reads the
 * verified source, and DefaultExternalLinkGate combines those tables with the host package name.
 */
package com.yy.myuko.shared.domain.link.di

import com.yy.myuko.shared.domain.link.DefaultExternalLinkGate
import com.yy.myuko.shared.domain.link.DisabledLinkScopeApi
import com.yy.myuko.shared.domain.link.Ed25519ScopeSignatureVerifier
import com.yy.myuko.shared.domain.link.ExternalLinkGate
import com.yy.myuko.shared.domain.link.LINK_SCOPE_PINNED_KEYS
import com.yy.myuko.shared.domain.link.LinkScopeApi
import com.yy.myuko.shared.domain.link.LinkScopeTables
import com.yy.myuko.shared.domain.link.LocalLinkScopeTables
import com.yy.myuko.shared.domain.link.ScopeSignatureVerifier
import com.yy.myuko.shared.domain.link.SignedLinkScopeSource
import com.yy.myuko.shared.domain.link.SignedScopeSource

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * 外链范围域模块（纯逻辑那半；宿主模块见各 platform 的 ExternalLinkPlatformModule）。
 *
 * 绑定出口是 [ExternalLinkGate]（[判定]）与 [SignedLinkScopeSource] / [SignedScopeSource]（[提供]）。
 *
 * `linkScopeApi` 绑 [DisabledLinkScopeApi]。
 */
val ExternalLinkDomainModule: Module = module {
    // 落空实现：不接真实 HTTP。
    single<LinkScopeApi> { DisabledLinkScopeApi }

    // 验签器：绑固定公钥集 LINK_SCOPE_PINNED_KEYS。
    single<ScopeSignatureVerifier> { Ed25519ScopeSignatureVerifier(LINK_SCOPE_PINNED_KEYS) }

    // 验签落地（[验签]）：与下方 [SignedScopeSource] 复用**同一**单例。
    single<SignedLinkScopeSource> { SignedLinkScopeSource(get(), get()) }

    // [提供]：验签外链范围表源，取上面的 [SignedLinkScopeSource] 单例。
    single<SignedScopeSource> { get<SignedLinkScopeSource>() }

    // [判定]：外链判定源，读已验签的范围表并以本包名构造。
    single<LinkScopeTables> { LocalLinkScopeTables(get<SignedScopeSource>()) }
    // AppPackageName is not bound in this module, so a platform module such as
    // ExternalLinkPlatformModule must be loaded too; otherwise Koin fails when it resolves the
    // gate.
    single<ExternalLinkGate> { DefaultExternalLinkGate(get<LinkScopeTables>(), get<AppPackageName>().value) }
}
