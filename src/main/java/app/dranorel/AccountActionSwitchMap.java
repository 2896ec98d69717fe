package app.dranorel;

import com.ixrelor.core.api.AccountAction;

/**
 * AccountAction 枚举的 switch 序号映射表。
 */
public abstract class AccountActionSwitchMap {

  public static final int[] $SwitchMap$com$freeman$core$api$AccountAction;

  static {
    // Indexed by ordinal and sized from values() at run time. Slots left at 0 match no case.
    int[] ordinals = new int[AccountAction.values().length];
    try {
      // Catching NoSuchFieldError per constant means one constant missing at run time leaves only
      // its own slot at 0.
      ordinals[AccountAction.ACTIVATE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      ordinals[AccountAction.BIND.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      ordinals[AccountAction.SHARED.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      ordinals[AccountAction.SAVE_ALIAS.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      ordinals[AccountAction.RESET.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$freeman$core$api$AccountAction = ordinals;
  }
}
