package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.core.platform.logger
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 渲染模式用户选择 + 会话态的进程级单例与读写接口。
 *
 * 设计原则：
 * - **StateFlow 驱动**：状态可订阅，UI / 播放器层订阅 [state] 即可拿到最新值。
 * - **读写由 App 注入**：持久化经 [installStore] 装上的 [Store] 完成；未安装时读写静默忽略。
 *
 * 生命周期：进程内单例（`object`）。
 */
object RenderModeStore {

  private val renderLog = logger<RenderModeStore>()

  private val clockOrigin = TimeSource.Monotonic.markNow()

  /**
   * Monotonic milliseconds since this object was initialised, not wall-clock time; values only
   * compare within one process.
   */
  private var clock: () -> Long = { clockOrigin.elapsedNow().inWholeMilliseconds }

  /** 状态快照。
   *
   * @param default 默认档，由 [reportDefault] 写入。
   * @param user 用户的**确定选择**（设置页点 DIRECT/GL），选 Auto 时为 null。[installStore]
   *   从持久化读入的也是这一档。
   * @param auto 自动渲染模式的**临时判定**，由 [setAutoMode]/[clearAuto] 写入。**不持久化**。
   *   优先级低于 user（用户手动选过 DIRECT/GL 后 [setAutoMode] 不接管）。
   * @param switches 累计切档次数（含 user 选择 + auto 进出）。
   * @param lastSwitch 最后一次切档描述，形如 `from>to,why`，切换失败时 why 换成 `fail`；
   *   进程刚 init 为 null。
   * @param pendingDirectSwitch DIRECT 请求已写入，尚未被 [claimDirectSwitch] 领取。
   * @param failedSwitches 累计切换失败次数。
   * @param directSwitchVerifying 已领取 DIRECT 切换，正在等 [reportSwitchResult] 的验证结果。
   * @param defaultByRemote default 是否由远端下发。
   * @param switchStartedAtMs 最近一次切到 DIRECT 的起点（[nowMs]）。
   * @param forcedGl 远端显式强制 GL：菜单显示 GL，并锁死 Auto（[setAutoMode] 不生效）。
   * @param lowSdk 由 [reportDefault] 注入的低 SDK 标记。
   * @param auto 见上。
   * @param failedChoice 最近一次失败切换对应的菜单档位（仅 menu/prompt 来源时记录）。
   */
  data class State(
      val default: RenderMode? = null,
      val user: RenderMode? = null,
      val switches: Long = 0,
      val lastSwitch: String? = null,
      val pendingDirectSwitch: Boolean = false,
      val failedSwitches: Long = 0,
      val directSwitchVerifying: Boolean = false,
      val defaultByRemote: Boolean = false,
      val switchStartedAtMs: Long? = null,
      val forcedGl: Boolean = false,
      val lowSdk: Boolean = false,
      val auto: RenderMode? = null,
      val failedChoice: RenderModeChoice? = null,
  ) {
    /** 菜单/UI 暴露的档位：无 user → AUTO；有 user → DIRECT/GL。 */
    val choice: RenderModeChoice
      get() = when (user) {
        null -> RenderModeChoice.AUTO
        RenderMode.DIRECT -> RenderModeChoice.DIRECT
        RenderMode.GL -> RenderModeChoice.GL
      }

    /** 显式覆盖：user 优先，其次 auto。返回 null 时 [effective] 回落 [default]。 */
    val override: RenderMode?
      get() = user ?: auto

    /** 当前生效的 [RenderMode]：[override] 存在则取之，否则回落 [default]。
     *  返回 null 表示尚未初始化。 */
    val effective: RenderMode?
      get() = override ?: default

    /** 设置页 Auto 行用：forcedGl → false；否则看 auto（无则 default）是否为 DIRECT，
     *  两者都为 null 时尚未判定，返回 null。 */
    val menuAutoSmooth: Boolean?
      get() {
        // Example: auto=null, default=DIRECT gives true; both null gives null.
        if (forcedGl) return false
        val mode = auto ?: default ?: return null
        return mode == RenderMode.DIRECT
      }

    val menuChoice: RenderModeChoice
      get() = if (forcedGl) RenderModeChoice.GL else choice

    /**
     * Under forcedGl the menu shows no failed choice.
     */
    val menuFailedChoice: RenderModeChoice?
      get() = if (forcedGl) null else failedChoice

    /** 当前生效值的来源：user > auto > remote（远端下发的 DIRECT 默认）> default。 */
    val source: String
      get() = when {
        user != null -> "user"
        auto != null -> "auto"
        // A remote GL default reports "default", not "remote".
        defaultByRemote && default == RenderMode.DIRECT -> "remote"
        else -> "default"
      }

    /** DIRECT 切换进行中（待领取或验证中）。 */
    val switchingToDirect: Boolean
      get() = pendingDirectSwitch || directSwitchVerifying
  }

  /** 持久化 IO 钩子，由 [installStore] 安装；未安装时读写静默忽略。钩子失败不抛
   *  （读失败视作 null、写失败忽略）。 */
  interface Store {
    fun load(): RenderMode?
    fun save(mode: RenderMode)
    fun clear()
  }

  private var store: Store? = null

  @Volatile
  private var promptQuota: PromptQuotaStore? = null

  @Volatile
  private var promptClock: () -> Long = { 0L }

  private val _promptRequests = MutableStateFlow(0L)
  val promptRequests: StateFlow<Long> = _promptRequests.asStateFlow()

  // 最近一次 requestPrompt 传入的提示模式，默认 "gl"。
  @Volatile
  var promptMode: String = "gl"
    private set

  fun requestPrompt(mode: String) {
    promptMode = mode
    // A counter rather than the mode, so repeating the same mode still emits a new value.
    _promptRequests.value += 1
  }

  fun nowMs(): Long = clock()

  fun installPromptQuota(store: PromptQuotaStore, nowMs: () -> Long) {
    // The clock is written before the volatile quota, so a thread that sees the quota also sees
    // its clock.
    this.promptClock = nowMs
    this.promptQuota = store
  }

  fun markPromptShown(mode: String = "gl") {
    val quota = promptQuota ?: return
    // A failing quota write is ignored.
    runCatching { quota.markShown(mode, promptClock()) }
  }

  private var claimedSeq: Long? = null
  private var lastIssuedSeq = 0L

  fun claimDirectSwitch(): Long? {
    val current = _state.value ?: return null
    if (!current.pendingDirectSwitch) return null
    // Sequence numbers only grow and are never reused, so a result from an earlier claim can never
    // match a later one.
    val seq = ++lastIssuedSeq
    claimedSeq = seq
    _state.value = current.copy(
      pendingDirectSwitch = false,
      directSwitchVerifying = true,
    )
    return seq
  }

  fun releaseSwitchLock(seq: Long) {
    val current = _state.value ?: return
    // Releasing keeps claimedSeq, so a reportSwitchResult with the same seq is still consumed
    // afterwards.
    val claimed = claimedSeq ?: return
    if (seq == claimed) {
      // A claim that is no longer verifying leaves the state untouched.
      if (!current.directSwitchVerifying) return
      _state.value = current.copy(directSwitchVerifying = false)
    }
  }

  fun reportSwitchResult(healthy: Boolean, seq: Long) {
    val current = _state.value ?: return
    val claimed = claimedSeq
    // 跨 rebuild 串扰防护：仅当 seq 与本代已领取的 seq 相等时才消费结果
    // （置 claimedSeq=null、更新 state）；其它一律丢弃。
    if (claimed == null || seq != claimed) {
      renderLog.i {
        "render_mode_switch_result_stale healthy=$healthy seq=$seq current=${claimedSeq ?: 0L}"
      }
      return
    }
    // Consume the claim so a repeated result with the same seq is then treated as stale and
    // dropped.
    claimedSeq = null
    if (healthy) {
      // 仅在确有 verifying 标志时清零；避免重复覆盖 state 引发 StateFlow 噪声。
      if (current.directSwitchVerifying) {
        _state.value = current.copy(directSwitchVerifying = false)
      }
      return
    }
    // 解析原 label 中最后一段切换来源（menu/prompt 等）。
    val lastSource = current.lastSwitch?.substringAfterLast(',', "")
    val retriable = lastSource == "menu" || lastSource == "prompt"
    _state.value = current.copy(
      failedSwitches = current.failedSwitches + 1,
      lastSwitch = current.lastSwitch?.substringBeforeLast(',')?.plus(",fail"),
      directSwitchVerifying = false,
      failedChoice = current.choice.takeIf { retriable },
    )
  }

  private val _state = MutableStateFlow<State?>(null)

  /** 状态流。后订阅者也要拿到最新值，因此用 [MutableStateFlow] 而非 SharedFlow。 */
  val state: StateFlow<State?> = _state.asStateFlow()

  /** 安装持久化 IO 钩子并读入用户选择。只生效一次，后续调用忽略。 */
  fun installStore(store: Store) {
    if (this.store != null) return
    this.store = store
    // A failing load counts as no user choice, which means AUTO.
    val loaded = runCatching { store.load() }.getOrNull()
    // Only installStore creates the state; every other writer returns early while it is null, so
    // reportDefault and the setters are ignored until it runs.
    val current = _state.value ?: State()
    _state.value = current.copy(user = loaded)
  }

  /** 写入默认渲染模式及相关标记；state 未初始化或值未变时 no-op。
   *
   * @param mode 默认档
   * @param defaultByRemote true = 远端下发
   * @param forcedGl true = 远端强制 GL，锁死 Auto
   * @param lowSdk 低 SDK 标记 */
  fun reportDefault(mode: RenderMode, defaultByRemote: Boolean, forcedGl: Boolean, lowSdk: Boolean) {
    val current = _state.value ?: return
    if (current.default == mode && current.defaultByRemote == defaultByRemote &&
      current.forcedGl == forcedGl && current.lowSdk == lowSdk) return
    _state.value = current.copy(
      default = mode,
      defaultByRemote = defaultByRemote,
      forcedGl = forcedGl,
      lowSdk = lowSdk,
    )
  }

  /** 用户在菜单选档位。持久化落库 + 更新 [State.user]；effective 变化时 bump [State.switches]。
   *
   * [choice]=AUTO 会清除用户选择并回落 default。
   *
   * @return 若 effective 真变了，返回切换 label；未变则 null。 */
  fun setUserChoice(choice: RenderModeChoice, why: String = "menu"): String? {
    val before = _state.value ?: return null
    val targetUser = when (choice) {
      RenderModeChoice.DIRECT -> RenderMode.DIRECT
      RenderModeChoice.GL -> RenderMode.GL
      RenderModeChoice.AUTO -> null
    }
    // Store failures are swallowed; the in-memory choice changes regardless.
    runCatching {
      if (targetUser == null) store?.clear() else store?.save(targetUser)
    }
    val prevEffective = before.effective
    // Auto is cleared below, so for AUTO the target is default, not auto. Example: auto=DIRECT,
    // default=GL, choice AUTO gives GL and counts a switch.
    val newEffective = targetUser ?: before.default
    renderLog.i {
      "render_mode_set mode=${choice.code} why=$why from=${prevEffective?.code ?: "unknown"} user=${before.user?.code ?: "unknown"} default=${before.default?.code ?: "unknown"}"
    }
    // With no default yet, choosing AUTO counts no switch, but the state is still written below.
    if (newEffective != null && prevEffective != newEffective) {
      val lbl = "${prevEffective?.code ?: "unknown"}>${newEffective.code},$why"
      // Clearing the claim invalidates any in-flight verification; its late reportSwitchResult is
      // logged as stale and ignored.
      claimedSeq = null
      _state.value = before.copy(
        user = targetUser,
        switches = before.switches + 1,
        lastSwitch = lbl,
        pendingDirectSwitch = newEffective == RenderMode.DIRECT,
        directSwitchVerifying = false,
        switchStartedAtMs = if (newEffective == RenderMode.DIRECT) nowMs() else before.switchStartedAtMs,
        auto = null,
        failedChoice = null,
      )
      return lbl
    }
    // effective 没真变：仍写入 user，并清掉 auto / failedChoice。
    _state.value = before.copy(user = targetUser, auto = null, failedChoice = null)
    return null
  }

  /** 二态入口。新 UI 请用 [setUserChoice]。 */
  fun setUserMode(mode: RenderMode, why: String): String? =
    setUserChoice(if (mode == RenderMode.DIRECT) RenderModeChoice.DIRECT else RenderModeChoice.GL, why)

  /** 自动渲染模式写入：把 [mode] 写入 auto override。
   *
   *  override 优先级低于用户显式选择；forcedGl 时也不接管。
   *
   *  @return 若 effective 真变了，返回写入后的 lastSwitch label，便于调用方打日志；
   *          否则 null。 */
  fun setAutoMode(mode: RenderMode, why: String): String? {
    val before = _state.value ?: return null
    // 用户或远端强制 GL 已显式决议 → 自动模式不接管。
    if (before.user != null || before.forcedGl) return null
    val prevEffective = before.effective
    // When mode already matches the default, auto is not written, so a later clearAuto does
    // nothing.
    if (prevEffective == mode) return null
    val lbl = "${prevEffective?.code ?: "unknown"}>${mode.code},$why"
    renderLog.i {
      "render_mode_auto mode=${mode.code} why=$why from=${prevEffective?.code ?: "unknown"} default=${before.default?.code ?: "unknown"}"
    }
    claimedSeq = null
    _state.value = before.copy(
      auto = mode,
      switches = before.switches + 1,
      lastSwitch = lbl,
      pendingDirectSwitch = mode == RenderMode.DIRECT,
      directSwitchVerifying = false,
      switchStartedAtMs = if (mode == RenderMode.DIRECT) nowMs() else before.switchStartedAtMs,
      failedChoice = null,
    )
    return lbl
  }

  /** 自动渲染模式退出：移除 auto override 让 effective 回落。无 auto 时 no-op。
   *  @return 若 effective 真变了，返回退出后的 lastSwitch label；否则 null。 */
  fun clearAuto(): String? {
    val before = _state.value ?: return null
    if (before.auto == null) return null
    val prevEffective = before.effective
    val afterAuto = before.copy(auto = null)
    val newEffective = afterAuto.effective
    // With no default, auto is still removed but no switch is counted.
    if (newEffective == null || prevEffective == newEffective) {
      _state.value = afterAuto
      return null
    }
    val lbl = "${prevEffective?.code ?: "unknown"}>${newEffective.code},auto_clear"
    renderLog.i {
      "render_mode_auto_clear from=${prevEffective?.code ?: "unknown"} to=${newEffective.code}"
    }
    claimedSeq = null
    _state.value = afterAuto.copy(
      switches = before.switches + 1,
      lastSwitch = lbl,
      pendingDirectSwitch = newEffective == RenderMode.DIRECT,
      directSwitchVerifying = false,
      switchStartedAtMs = if (newEffective == RenderMode.DIRECT) nowMs() else before.switchStartedAtMs,
      failedChoice = null,
    )
    return lbl
  }
}
