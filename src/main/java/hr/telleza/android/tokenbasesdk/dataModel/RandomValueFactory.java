/*
 * Builds SecureBuffer values through a chain of factory layers. create() gives a base factory
 * whose generate returns a buffer around a fresh ProtectedValue. Each wrapWithLayer method, or its
 * short form, returns a new layer holding the current factory as its inner one, and each layer's
 * generate asks its inner factory for a buffer and concatenates an empty buffer onto it. build()
 * or b() ends the chain by calling generateOrNull on the outermost layer, which walks inward to
 * the base. Constructing a factory also prepares one SecureRandom shared by every instance.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Not final, and generate is overridable: the layer classes subclass it and replace generate,
 * while every wrapping and building method is final and so behaves the same on every layer.
 */
public class RandomValueFactory {
    /**
     * Static, so one generator serves every factory and layer; it stays null if the SHA1PRNG
     * lookup fails, and each later construction then tries again.
     */
    private static SecureRandom random = null;

    static {
        new Random();
    }

    /**
     * Private, so code outside the class gets factories only from create() or the layer methods;
     * the layer subclasses reach it through the byte constructor.
     */
    private RandomValueFactory() {
        // Checked on every construction; only a construction that finds the field null and whose
        // lookup succeeds assigns it, after which the check is skipped.
        if (RandomValueFactory.random == null) {
            try {
                // A NoSuchAlgorithmException is swallowed, leaving the field null rather than
                // failing construction.
                RandomValueFactory.random = SecureRandom.getInstance("SHA1PRNG");
            } catch (final NoSuchAlgorithmException ex) {
            }
        }
    }

    /**
     * Entry point for the layer classes, which call super((byte) 0); the byte is ignored and
     * construction falls through to the private constructor.
     */
    RandomValueFactory(final byte unused) {
        this();
    }

    /**
     * Starting point of a chain. For example, create().A().k().build() gives a ChainedFactoryTwo
     * over a ChainedFactoryOne over this base; build calls the outer generate, which calls the
     * ChainedFactoryOne layer's, which calls the base's, and each step back out joins an empty
     * buffer onto the result.
     */
    public static RandomValueFactory create() {
        return new RandomValueFactory();
    }

    /**
     * Every wrapWithLayer method hands this factory to the new layer as its inner factory, so
     * generating from the result first generates from this one. This factory is not changed, and
     * each call returns a fresh layer, so one factory can start several chains. All of them build
     * a ChainedFactoryOne except wrapWithLayerSmallK and wrapWithLayerSmallL.
     */
    public final RandomValueFactory wrapWithLayerA() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerB() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerC() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerD() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerE() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerF() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerG() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerH() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerI() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerJ() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerK() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerL() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerM() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerN() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerO() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerP() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerQ() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerR() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerS() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerT() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerU() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerV() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerW() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerX() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerY() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerZ() {
        return new ChainedFactoryOne(this, this);
    }

    /**
     * Base case of the chain and the only generate in this class that creates data; each call
     * makes a new ProtectedValue and SecureBuffer. The layer classes override it, and the char
     * argument is not read.
     */
    public SecureBuffer generate(final char unused) throws TokenException {
        return new SecureBuffer(new ProtectedValue());
    }

    /**
     * The two-letter layer methods are spread between generate and generateOrNull; their place in
     * the class changes nothing about how they work.
     */
    public final RandomValueFactory wrapWithLayerAa() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAb() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAc() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAd() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAe() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAf() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAg() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAh() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAi() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAj() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAk() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAl() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAm() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAn() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAo() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAp() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAq() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAr() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAs() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerAt() {
        return new ChainedFactoryOne(this, this);
    }

    /**
     * Calls the possibly overridden generate, so on a layer this runs the whole chain down to the
     * base. A TokenException is caught and turned into null, so callers must check the result;
     * other runtime exceptions still propagate. Each layer also calls generateOrNull on its inner
     * factory, so an exception deep in the chain becomes null at that level, not only at the top.
     */
    public final SecureBuffer generateOrNull() {
        SecureBuffer secb = null;
        try {
            // The '_' passed is ignored by every generate shown.
            secb = generate('_');
        } catch (final TokenException ex) {
            // The exception itself is dropped, so its error code does not reach the caller.
            secb = null;
        }
        return secb;
    }

    public final RandomValueFactory wrapWithLayerSmallC() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallD() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallE() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallF() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallG() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallH() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallI() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallJ() {
        return new ChainedFactoryOne(this, this);
    }

    /**
     * Uses ChainedFactoryTwo instead of ChainedFactoryOne; its generate has the same steps, so the
     * result is built the same way as with the other layers.
     */
    public final RandomValueFactory wrapWithLayerSmallK() {
        return new ChainedFactoryTwo(this, this);
    }

    /**
     * Uses ChainedFactoryThree, whose generate repeats the same steps as ChainedFactoryOne's.
     */
    public final RandomValueFactory wrapWithLayerSmallL() {
        return new ChainedFactoryThree(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallM() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallN() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallO() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallP() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallQ() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallR() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallS() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallT() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallU() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallV() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallW() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallX() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallY() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallZ() {
        return new ChainedFactoryOne(this, this);
    }

    /* The short forms the callers write: X() is wrapWithLayerX(), aX() wrapWithLayerAX(), x() wrapWithLayerSmallX(). */
    public final RandomValueFactory A() { return wrapWithLayerA(); }
    /**
     * Each short form only delegates, so a change in behaviour belongs in the wrapWithLayer method
     * it calls.
     */
    public final RandomValueFactory B() { return wrapWithLayerB(); }
    public final RandomValueFactory C() { return wrapWithLayerC(); }
    public final RandomValueFactory D() { return wrapWithLayerD(); }
    public final RandomValueFactory E() { return wrapWithLayerE(); }
    public final RandomValueFactory F() { return wrapWithLayerF(); }
    public final RandomValueFactory G() { return wrapWithLayerG(); }
    public final RandomValueFactory H() { return wrapWithLayerH(); }
    public final RandomValueFactory I() { return wrapWithLayerI(); }
    public final RandomValueFactory J() { return wrapWithLayerJ(); }
    public final RandomValueFactory K() { return wrapWithLayerK(); }
    public final RandomValueFactory L() { return wrapWithLayerL(); }
    public final RandomValueFactory M() { return wrapWithLayerM(); }
    public final RandomValueFactory N() { return wrapWithLayerN(); }
    public final RandomValueFactory O() { return wrapWithLayerO(); }
    public final RandomValueFactory P() { return wrapWithLayerP(); }
    public final RandomValueFactory Q() { return wrapWithLayerQ(); }
    public final RandomValueFactory R() { return wrapWithLayerR(); }
    public final RandomValueFactory S() { return wrapWithLayerS(); }
    public final RandomValueFactory T() { return wrapWithLayerT(); }
    public final RandomValueFactory U() { return wrapWithLayerU(); }
    public final RandomValueFactory V() { return wrapWithLayerV(); }
    public final RandomValueFactory W() { return wrapWithLayerW(); }
    public final RandomValueFactory X() { return wrapWithLayerX(); }
    public final RandomValueFactory Y() { return wrapWithLayerY(); }
    public final RandomValueFactory Z() { return wrapWithLayerZ(); }
    public final RandomValueFactory aa() { return wrapWithLayerAa(); }
    public final RandomValueFactory ab() { return wrapWithLayerAb(); }
    public final RandomValueFactory ac() { return wrapWithLayerAc(); }
    public final RandomValueFactory ad() { return wrapWithLayerAd(); }
    public final RandomValueFactory ae() { return wrapWithLayerAe(); }
    public final RandomValueFactory af() { return wrapWithLayerAf(); }
    public final RandomValueFactory ag() { return wrapWithLayerAg(); }
    public final RandomValueFactory ah() { return wrapWithLayerAh(); }
    public final RandomValueFactory ai() { return wrapWithLayerAi(); }
    public final RandomValueFactory aj() { return wrapWithLayerAj(); }
    public final RandomValueFactory ak() { return wrapWithLayerAk(); }
    public final RandomValueFactory al() { return wrapWithLayerAl(); }
    public final RandomValueFactory am() { return wrapWithLayerAm(); }
    public final RandomValueFactory an() { return wrapWithLayerAn(); }
    public final RandomValueFactory ao() { return wrapWithLayerAo(); }
    public final RandomValueFactory ap() { return wrapWithLayerAp(); }
    public final RandomValueFactory aq() { return wrapWithLayerAq(); }
    public final RandomValueFactory ar() { return wrapWithLayerAr(); }
    public final RandomValueFactory as() { return wrapWithLayerAs(); }
    public final RandomValueFactory at() { return wrapWithLayerAt(); }
    /**
     * Lower-case single letters run from c() to z(); there is no a(), and b() builds instead of
     * adding a layer.
     */
    public final RandomValueFactory c() { return wrapWithLayerSmallC(); }
    public final RandomValueFactory d() { return wrapWithLayerSmallD(); }
    public final RandomValueFactory e() { return wrapWithLayerSmallE(); }
    public final RandomValueFactory f() { return wrapWithLayerSmallF(); }
    public final RandomValueFactory g() { return wrapWithLayerSmallG(); }
    public final RandomValueFactory h() { return wrapWithLayerSmallH(); }
    public final RandomValueFactory i() { return wrapWithLayerSmallI(); }
    public final RandomValueFactory j() { return wrapWithLayerSmallJ(); }
    public final RandomValueFactory k() { return wrapWithLayerSmallK(); }
    public final RandomValueFactory l() { return wrapWithLayerSmallL(); }
    public final RandomValueFactory m() { return wrapWithLayerSmallM(); }
    public final RandomValueFactory n() { return wrapWithLayerSmallN(); }
    public final RandomValueFactory o() { return wrapWithLayerSmallO(); }
    public final RandomValueFactory p() { return wrapWithLayerSmallP(); }
    public final RandomValueFactory q() { return wrapWithLayerSmallQ(); }
    public final RandomValueFactory r() { return wrapWithLayerSmallR(); }
    public final RandomValueFactory s() { return wrapWithLayerSmallS(); }
    public final RandomValueFactory t() { return wrapWithLayerSmallT(); }
    public final RandomValueFactory u() { return wrapWithLayerSmallU(); }
    public final RandomValueFactory v() { return wrapWithLayerSmallV(); }
    public final RandomValueFactory w() { return wrapWithLayerSmallW(); }
    public final RandomValueFactory x() { return wrapWithLayerSmallX(); }
    public final RandomValueFactory y() { return wrapWithLayerSmallY(); }
    public final RandomValueFactory z() { return wrapWithLayerSmallZ(); }
    /**
     * Ends a chain: returns the buffer from generateOrNull, or null when generation threw a
     * TokenException.
     */
    public final SecureBuffer b() { return generateOrNull(); }
    /**
     * Same as b().
     */
    public final SecureBuffer build() { return generateOrNull(); }

}
