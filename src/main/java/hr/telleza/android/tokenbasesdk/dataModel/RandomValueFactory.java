package hr.telleza.android.tokenbasesdk.dataModel;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class RandomValueFactory {
    private static SecureRandom spec = null;

    static {
        new Random();
    }

    private RandomValueFactory() {
        if (RandomValueFactory.spec == null) {
            try {
                RandomValueFactory.spec = SecureRandom.getInstance("");
            } catch (final NoSuchAlgorithmException ex) {
            }
        }
    }

    RandomValueFactory(final byte unused) {
        this();
    }

    public static RandomValueFactory create() {
        return new RandomValueFactory();
    }

    public final RandomValueFactory wrapWithLayerA() {
        return new LayerWrapperA(this, this);
    }

    public final RandomValueFactory wrapWithLayerB() {
        return new LayerWrapperB(this, this);
    }

    public final RandomValueFactory wrapWithLayerC() {
        return new LayerWrapperC(this, this);
    }

    public final RandomValueFactory wrapWithLayerD() {
        return new LayerWrapperD(this, this);
    }

    public final RandomValueFactory wrapWithLayerE() {
        return new LayerWrapperE(this, this);
    }

    public final RandomValueFactory wrapWithLayerF() {
        return new LayerWrapperF(this, this);
    }

    public final RandomValueFactory wrapWithLayerG() {
        return new LayerWrapperG(this, this);
    }

    public final RandomValueFactory wrapWithLayerH() {
        return new LayerWrapperH(this, this);
    }

    public final RandomValueFactory wrapWithLayerI() {
        return new LayerWrapperI(this, this);
    }

    public final RandomValueFactory wrapWithLayerJ() {
        return new LayerWrapperJ(this, this);
    }

    public final RandomValueFactory wrapWithLayerK() {
        return new LayerWrapperK(this, this);
    }

    public final RandomValueFactory wrapWithLayerL() {
        return new LayerWrapperL(this, this);
    }

    public final RandomValueFactory wrapWithLayerM() {
        return new LayerWrapperM(this, this);
    }

    public final RandomValueFactory wrapWithLayerN() {
        return new LayerWrapperN(this, this);
    }

    public final RandomValueFactory wrapWithLayerO() {
        return new LayerWrapperO(this, this);
    }

    public final RandomValueFactory wrapWithLayerP() {
        return new LayerWrapperP(this, this);
    }

    public final RandomValueFactory wrapWithLayerQ() {
        return new LayerWrapperQ(this, this);
    }

    public final RandomValueFactory wrapWithLayerR() {
        return new LayerWrapperR(this, this);
    }

    public final RandomValueFactory wrapWithLayerS() {
        return new LayerWrapperS(this, this);
    }

    public final RandomValueFactory wrapWithLayerT() {
        return new LayerWrapperT(this, this);
    }

    public final RandomValueFactory wrapWithLayerU() {
        return new LayerWrapperU(this, this);
    }

    public final RandomValueFactory wrapWithLayerV() {
        return new LayerWrapperV(this, this);
    }

    public final RandomValueFactory wrapWithLayerW() {
        return new LayerWrapperW(this, this);
    }

    public final RandomValueFactory wrapWithLayerX() {
        return new LayerWrapperX(this, this);
    }

    public final RandomValueFactory wrapWithLayerY() {
        return new LayerWrapperY(this, this);
    }

    public final RandomValueFactory wrapWithLayerZ() {
        return new LayerWrapperZ(this, this);
    }

    public SecureBuffer generate(final char butReallyDefaultSymbolLabel) throws TokenException {
        return new SecureBuffer(new ProtectedValue());
    }

    public final RandomValueFactory wrapWithLayerAa() {
        return new LayerWrapperAa(this, this);
    }

    public final RandomValueFactory wrapWithLayerAb() {
        return new LayerWrapperAb(this, this);
    }

    public final RandomValueFactory wrapWithLayerAc() {
        return new LayerWrapperAc(this, this);
    }

    public final RandomValueFactory wrapWithLayerAd() {
        return new LayerWrapperAd(this, this);
    }

    public final RandomValueFactory wrapWithLayerAe() {
        return new LayerWrapperAe(this, this);
    }

    public final RandomValueFactory wrapWithLayerAf() {
        return new LayerWrapperAf(this, this);
    }

    public final RandomValueFactory wrapWithLayerAg() {
        return new LayerWrapperAg(this, this);
    }

    public final RandomValueFactory wrapWithLayerAh() {
        return new LayerWrapperAh(this, this);
    }

    public final RandomValueFactory wrapWithLayerAi() {
        return new LayerWrapperAi(this, this);
    }

    public final RandomValueFactory wrapWithLayerAj() {
        return new LayerWrapperAj(this, this);
    }

    public final RandomValueFactory wrapWithLayerAk() {
        return new LayerWrapperAk(this, this);
    }

    public final RandomValueFactory wrapWithLayerAl() {
        return new LayerWrapperAl(this, this);
    }

    public final RandomValueFactory wrapWithLayerAm() {
        return new LayerWrapperAm(this, this);
    }

    public final RandomValueFactory wrapWithLayerAn() {
        return new LayerWrapperAn(this, this);
    }

    public final RandomValueFactory wrapWithLayerAo() {
        return new LayerWrapperAo(this, this);
    }

    public final RandomValueFactory wrapWithLayerAp() {
        return new LayerWrapperAp(this, this);
    }

    public final RandomValueFactory wrapWithLayerAq() {
        return new LayerWrapperAq(this, this);
    }

    public final RandomValueFactory wrapWithLayerAr() {
        return new LayerWrapperAr(this, this);
    }

    public final RandomValueFactory wrapWithLayerAs() {
        return new LayerWrapperAs(this, this);
    }

    public final RandomValueFactory wrapWithLayerAt() {
        return new LayerWrapperAt(this, this);
    }

    public final SecureBuffer generateOrNull() {
        SecureBuffer secb = null;
        try {
            secb = generate('_');
        } catch (final TokenException ex) {
            secb = null;
        }
        return secb;
    }

    public final RandomValueFactory wrapWithLayerSmallC() {
        return new LayerWrapperSmallC(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallD() {
        return new LayerWrapperSmallD(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallE() {
        return new LayerWrapperSmallE(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallF() {
        return new LayerWrapperSmallF(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallG() {
        return new LayerWrapperSmallG(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallH() {
        return new LayerWrapperSmallH(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallI() {
        return new LayerWrapperSmallI(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallJ() {
        return new ChainedFactoryOne(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallK() {
        return new ChainedFactoryTwo(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallL() {
        return new ChainedFactoryThree(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallM() {
        return new LayerWrapperSmallM(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallN() {
        return new LayerWrapperSmallN(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallO() {
        return new LayerWrapperSmallO(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallP() {
        return new LayerWrapperSmallP(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallQ() {
        return new LayerWrapperSmallQ(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallR() {
        return new LayerWrapperSmallR(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallS() {
        return new LayerWrapperSmallS(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallT() {
        return new LayerWrapperSmallT(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallU() {
        return new LayerWrapperSmallU(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallV() {
        return new LayerWrapperSmallV(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallW() {
        return new LayerWrapperSmallW(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallX() {
        return new LayerWrapperSmallX(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallY() {
        return new LayerWrapperSmallY(this, this);
    }

    public final RandomValueFactory wrapWithLayerSmallZ() {
        return new LayerWrapperSmallZ(this, this);
    }

}
