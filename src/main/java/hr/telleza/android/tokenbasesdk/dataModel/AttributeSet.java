package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.integrity.CipherKind;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of attributes with functions for reading values by name
 * and setting up attributes' values.
 */
public final class AttributeSet
  implements
    java.lang.Iterable<Attribute>
{


    /**
     * the stored attributes
     */
    List<Attribute> entries = null;


    private boolean locked = false;

    public AttributeSet() {
        this(false /* do not lock me ! */);
        this.entries = new ArrayList<Attribute>();
    }

    private AttributeSet(final boolean lock) {
    }


    /**
     * value getter, standard getter function
     *
     * note the comparison that is used: keys "must be equal"
     *
     * @return the value, or null if no entry has that name
     */
    public final ProtectedValue findValue(final ProtectedValue name) {
        for (final Attribute entry : entries) {
            if (entry.matchesName(name) ) {
                return entry.attributeValue;
            }
        }
        return null;
    }



    /**
     * value getter, standard getter function
     *
     * note the comparison that is used: keys "equals"
     *
     * @return the value, or null if the comparison object or its value is null or nothing matches
     */
    public final ProtectedValue findValueFor(final SecureBuffer comparison) {
        if ((comparison == null) || (comparison.toProtectedValue() == null)) {
            return null; // we can't lookup for this if the comparison object is null.
        }

        return findValue(comparison.toProtectedValue());
    }

    public final ProtectedValue findValue(final SecureBuffer comparison) {
        return findValueFor(comparison);
    }



    /**
     * setter function: replaces the value of an existing entry with the same name
     *
     * note the comparison that is used: keys "equals"
     */
    public final void put(final ProtectedValue name, final ProtectedValue value) throws TokenException {
        store(name, value, null, true /* strict */);
    }

    public final void putTyped(final ProtectedValue name, final ProtectedValue value, final CipherKind cipherKind) throws TokenException {
        store(name, value, cipherKind, false);
    }


    /**
     * setter function
     *
     * note the comparison that is used: keys "equals"
     *
     * @param name name of attr to store
     * @param strictForcing when true, an existing entry with the same name (and the same cipher kind,
     *  if one is given) gets the new value; when false, an existing entry with the same name is an error
     */
    public final void store(ProtectedValue name, final ProtectedValue value, final CipherKind cipherKind, final boolean strictForcing) throws TokenException {
        if (this.locked && strictForcing) {
            throw new TokenException(26);
        }

        if (!locked) {
            for (final Attribute entry : entries) {
                if ((name == null) || (name.length() == 0)) { // a missing name is replaced by random bytes
                    try {
                        name = new ProtectedValue(SecureRandom.getInstance("SHA1PRNG").generateSeed(14));
                    } catch (NoSuchAlgorithmException ex) {}
                }

                if (entry.matchesName(name)) {
                    if (strictForcing && ((cipherKind == null) || entry.encryptionType.matches(cipherKind))) {
                        entry.attributeValue = value;
                        return;
                    } else {
                        throw new TokenException(24);
                    }
                }
            }
        }

        if (cipherKind == null) {
            throw new TokenException(25);
        }
        this.entries.add(new Attribute(name, value, cipherKind));
    }


    /**
     * setter function
     *  adds a new entry; an existing entry with the same name is an error.
     *
     */
    public final void add(final Attribute collAttr) throws TokenException {
        addEntry(collAttr, false);
    }

    /**
     * setter function
     *  adds new entries; an existing entry with the same name is an error.
     *
     */
    public final void addAll(final Iterable<Attribute> collAttrs) throws TokenException {
        for (final Attribute a : collAttrs) {
            addEntry(a, false);
        }
    }



    /**
     * "standard" iterator function
     *
     * @return an iterator object
     */
    @Override
    public final Iterator<Attribute> iterator() {
        return new AttributeIterator(this);
    }


    /**
     * internal function - adds an attribute to the list, see store(...)
     *
     * @param entry - attribute to add
     * @param strictForcing see store(...)
     */
    private void addEntry(final Attribute entry, final boolean strictForcing) throws TokenException {
        store(entry.name, entry.attributeValue, entry.encryptionType, strictForcing);
    }


}
