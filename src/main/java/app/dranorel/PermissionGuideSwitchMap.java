package app.dranorel;

import com.ixrelor.core.api.PermissionGuide;

/**
 * PermissionGuide 枚举的 switch 序号映射表。
 */
public abstract class PermissionGuideSwitchMap {

  public static final int[] $SwitchMap$com$freeman$core$api$PermissionGuide;

  static {
    // Indexed by ordinal, so the length follows values() at run time. A slot left at 0 means no
    // case matches.
    int[] ordinals = new int[PermissionGuide.values().length];
    try {
      // A constant missing at run time throws NoSuchFieldError. Catching it leaves that slot at 0
      // and keeps the other mappings.
      ordinals[PermissionGuide.OVERLAY_PERMISSION.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      ordinals[PermissionGuide.BALL_HIDDEN.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      ordinals[PermissionGuide.ROOT_PERMISSION.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      ordinals[PermissionGuide.ROOT_DENIED.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$freeman$core$api$PermissionGuide = ordinals;
  }
}
