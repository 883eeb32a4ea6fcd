/*
 * Holds one shortcut entry, filled through the nested Builder, and turns it into a JSONObject for
 * the list serializer. The Builder takes id and title up front, and optional chained setters fill
 * action, component, data URI and value. build then copies every Builder field into a new
 * instance.
 */
package com.evmerel.widget.common.util;

import android.content.ComponentName;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 深度快捷方式信息，通过 Builder 构建
 */
public final class WidgetDeepShortcutInfo {
    public static final String TAG = "WidgetDeepShortcutInfo";
    public String mAction;
    public ComponentName mComponent;
    public String mTitle;
    public String mUri;
    public int mId;
    public String mValue;
    /**
     * Defaults to 1, and the Builder offers no setter for it. It stays 1 unless the Builder's
     * public field is changed directly.
     */
    public int mType = 1;

    public WidgetDeepShortcutInfo(Builder builder) {
        this.mId = builder.mId;
        this.mTitle = builder.mTitle;
        this.mType = builder.mType;
        this.mAction = builder.mAction;
        this.mComponent = builder.mComponent;
        this.mUri = builder.mUri;
        this.mValue = builder.mValue;
    }

    public final JSONObject convertJson() {
        try {
            JSONObject shortcutJson = new JSONObject();
            shortcutJson.put("id", mId);
            shortcutJson.put("type", mType);
            // With org.json, putting a null value removes the key, so a null title, action or
            // value leaves that key out of the result.
            shortcutJson.put("title", mTitle);
            shortcutJson.put("action", mAction);
            // A missing component is written as an empty string rather than dropped, so the
            // component key is always present.
            shortcutJson.put("component",
                    mComponent != null ? mComponent.flattenToString() : "");
            // An empty uri string is skipped as well as a null one.
            if (!TextUtils.isEmpty(mUri)) {
                shortcutJson.put("uri", mUri);
            }
            shortcutJson.put("value", mValue);
            return shortcutJson;
        } catch (Exception e) {
            VivoLog.d(TAG, "convert to Json error " + e.getMessage(), e);
            // Callers get null instead of an exception when serialization fails.
            return null;
        }
    }

    public static class Builder {
        public int mId;
        public String mAction;
        public ComponentName mComponent;
        public String mTitle;
        public String mUri;
        public String mValue;
        public int mType = 1;

        /**
         * @param id 快捷方式标识
         * @param title 标题
         */
        public Builder(int id, String title) {
            this.mId = id;
            this.mTitle = title;
        }

        public Builder setAction(String action) {
            this.mAction = action;
            return this;
        }

        public Builder setComponentName(ComponentName component) {
            this.mComponent = component;
            return this;
        }

        public Builder setData(String uri) {
            this.mUri = uri;
            return this;
        }

        public Builder setValue(String value) {
            this.mValue = value;
            return this;
        }

        public WidgetDeepShortcutInfo build() {
            return new WidgetDeepShortcutInfo(this);
        }
    }
}
