package com.eltelor.cardock;

/**
 * A shortcut made by another application (item type 1), stored like an application button.
 */
class ShortcutInfo extends ApplicationInfo {

    ShortcutInfo() {
        // Only the type differs, so the stored row says shortcut, not application.
        itemType = CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_SHORTCUT;
    }
}
