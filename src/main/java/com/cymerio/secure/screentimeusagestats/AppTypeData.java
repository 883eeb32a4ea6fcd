/*
 * Mutable holder for one app's package name, type id, type name and top value, readable through
 * the public fields or the getters and setters.
 */
package com.cymerio.secure.screentimeusagestats;

public class AppTypeData {
    /**
     * Nothing is validated or defaulted here, so a new instance has null names and zero numbers.
     */
    public String pkgName;
    public int typeId;
    public int top;
    public String typeName;

    public String getPkgName() {
        return pkgName;
    }

    public int getTop() {
        return top;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setPkgName(String packageName) {
        this.pkgName = packageName;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
