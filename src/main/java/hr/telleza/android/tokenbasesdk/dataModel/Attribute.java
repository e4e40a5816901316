package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.integrity.CipherKind;

/**
 * a single attribute entry: name, value and encryption type
 */
public final class Attribute {

    /**
     * 'name/type' of the attribute
     */
    ProtectedValue name = null;


    /**
     * value of the attribute
     */
    ProtectedValue attributeValue = null;

    CipherKind encryptionType = null;


    /**
     * standard setter
     *
     * @param name name/type
     * @param value actual value
     */

    public Attribute(final ProtectedValue name, final ProtectedValue value, final CipherKind cipherKind) {
        super();
        this.name = name;
        this.attributeValue = value;
        this.encryptionType = cipherKind;
    }


    /**
     * standard getter
     *
     * @return the name
     */
    public final ProtectedValue getName() {

        return this.name;
    }

    public final boolean matchesName(final ProtectedValue name) {
        if (this.name == null) {
            return name == null;
        } else {
            return this.name.equals(name);
        }
    }


    /**
     * standard getter
     *
     * @return the value
     */
    public final ProtectedValue getValue() {
        return this.attributeValue;
    }

    public final CipherKind getEncryptionType() {

        return this.encryptionType;
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        return new StringBuilder()
          .append("    Name = " + this.name + ", ")
          .append("    Value = " + ((this.attributeValue == null) ? "" : this.attributeValue.toString()) + "; ")
          .append("    EncryptionType as value = " + this.encryptionType.toString() + "; ")
          .toString();
    }


}
