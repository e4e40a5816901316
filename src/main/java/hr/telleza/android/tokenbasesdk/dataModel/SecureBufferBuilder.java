/*
 * Wraps a RandomValueFactory in a chain of builders. create starts from
 * RandomValueFactory.create(), and each step method calls the matching factory method and wraps
 * the returned factory in a fresh builder. generateOrNull hands back whatever the final factory's
 * generateOrNull gives, which may be null. The builder keeps no state besides that factory, so the
 * result depends only on which steps were called and in what order.
 */
package hr.telleza.android.tokenbasesdk.dataModel;

/* Builds a hidden value step by step, like RandomValueFactory: stepX() adds the layer X(). */
public final class SecureBufferBuilder {
    /**
     * Final and set only by the private constructor, so outside code gets builders only through
     * create and the step methods.
     */
    private final RandomValueFactory factory;

    private SecureBufferBuilder(final RandomValueFactory factory) {
        this.factory = factory;
    }

    /**
     * Every chain begins here, since no constructor is public.
     */
    public static SecureBufferBuilder create() {
        return new SecureBufferBuilder(RandomValueFactory.create());
    }

    /**
     * Passes the result straight through with no null check or fallback, so callers must handle a
     * null result.
     */
    public SecureBuffer generateOrNull() {
        return factory.generateOrNull();
    }

    /**
     * Each step returns a new builder instead of changing this one, so a builder held earlier in a
     * chain still refers to the same factory object it was given.
     */
    public SecureBufferBuilder stepA() { return new SecureBufferBuilder(factory.A()); }
    public SecureBufferBuilder stepB() { return new SecureBufferBuilder(factory.B()); }
    public SecureBufferBuilder stepC() { return new SecureBufferBuilder(factory.C()); }
    public SecureBufferBuilder stepD() { return new SecureBufferBuilder(factory.D()); }
    public SecureBufferBuilder stepE() { return new SecureBufferBuilder(factory.E()); }
    public SecureBufferBuilder stepF() { return new SecureBufferBuilder(factory.F()); }
    public SecureBufferBuilder stepG() { return new SecureBufferBuilder(factory.G()); }
    public SecureBufferBuilder stepH() { return new SecureBufferBuilder(factory.H()); }
    public SecureBufferBuilder stepI() { return new SecureBufferBuilder(factory.I()); }
    public SecureBufferBuilder stepJ() { return new SecureBufferBuilder(factory.J()); }
    public SecureBufferBuilder stepK() { return new SecureBufferBuilder(factory.K()); }
    public SecureBufferBuilder stepL() { return new SecureBufferBuilder(factory.L()); }
    public SecureBufferBuilder stepM() { return new SecureBufferBuilder(factory.M()); }
    public SecureBufferBuilder stepN() { return new SecureBufferBuilder(factory.N()); }
    public SecureBufferBuilder stepO() { return new SecureBufferBuilder(factory.O()); }
    public SecureBufferBuilder stepQ() { return new SecureBufferBuilder(factory.Q()); }
    public SecureBufferBuilder stepR() { return new SecureBufferBuilder(factory.R()); }
    public SecureBufferBuilder stepS() { return new SecureBufferBuilder(factory.S()); }
    public SecureBufferBuilder stepT() { return new SecureBufferBuilder(factory.T()); }
    public SecureBufferBuilder stepU() { return new SecureBufferBuilder(factory.U()); }
    public SecureBufferBuilder stepV() { return new SecureBufferBuilder(factory.V()); }
    public SecureBufferBuilder stepW() { return new SecureBufferBuilder(factory.W()); }
    public SecureBufferBuilder stepY() { return new SecureBufferBuilder(factory.Y()); }
    public SecureBufferBuilder stepZ() { return new SecureBufferBuilder(factory.Z()); }
    public SecureBufferBuilder stepaa() { return new SecureBufferBuilder(factory.aa()); }
    public SecureBufferBuilder stepab() { return new SecureBufferBuilder(factory.ab()); }
    public SecureBufferBuilder stepac() { return new SecureBufferBuilder(factory.ac()); }
    public SecureBufferBuilder stepad() { return new SecureBufferBuilder(factory.ad()); }
    public SecureBufferBuilder stepae() { return new SecureBufferBuilder(factory.ae()); }
    public SecureBufferBuilder stepag() { return new SecureBufferBuilder(factory.ag()); }
    public SecureBufferBuilder stepah() { return new SecureBufferBuilder(factory.ah()); }
    public SecureBufferBuilder stepai() { return new SecureBufferBuilder(factory.ai()); }
    public SecureBufferBuilder stepaj() { return new SecureBufferBuilder(factory.aj()); }
    public SecureBufferBuilder stepak() { return new SecureBufferBuilder(factory.ak()); }
    public SecureBufferBuilder stepal() { return new SecureBufferBuilder(factory.al()); }
    public SecureBufferBuilder stepam() { return new SecureBufferBuilder(factory.am()); }
    public SecureBufferBuilder stepan() { return new SecureBufferBuilder(factory.an()); }
    public SecureBufferBuilder stepao() { return new SecureBufferBuilder(factory.ao()); }
    public SecureBufferBuilder stepap() { return new SecureBufferBuilder(factory.ap()); }
    public SecureBufferBuilder stepaq() { return new SecureBufferBuilder(factory.aq()); }
    public SecureBufferBuilder stepat() { return new SecureBufferBuilder(factory.at()); }
    /**
     * The lowercase single-letter steps are distinct from the uppercase ones: stepc calls
     * factory.c(), not factory.C(), because Java names are case-sensitive.
     */
    public SecureBufferBuilder stepc() { return new SecureBufferBuilder(factory.c()); }
    public SecureBufferBuilder stepd() { return new SecureBufferBuilder(factory.d()); }
    public SecureBufferBuilder stepe() { return new SecureBufferBuilder(factory.e()); }
    public SecureBufferBuilder stepf() { return new SecureBufferBuilder(factory.f()); }
    public SecureBufferBuilder stepg() { return new SecureBufferBuilder(factory.g()); }
    public SecureBufferBuilder steph() { return new SecureBufferBuilder(factory.h()); }
    public SecureBufferBuilder stepi() { return new SecureBufferBuilder(factory.i()); }
    public SecureBufferBuilder stepj() { return new SecureBufferBuilder(factory.j()); }
    public SecureBufferBuilder stepk() { return new SecureBufferBuilder(factory.k()); }
    public SecureBufferBuilder stepl() { return new SecureBufferBuilder(factory.l()); }
    public SecureBufferBuilder stepm() { return new SecureBufferBuilder(factory.m()); }
    public SecureBufferBuilder stepn() { return new SecureBufferBuilder(factory.n()); }
    public SecureBufferBuilder stepo() { return new SecureBufferBuilder(factory.o()); }
    public SecureBufferBuilder stepp() { return new SecureBufferBuilder(factory.p()); }
    public SecureBufferBuilder stepq() { return new SecureBufferBuilder(factory.q()); }
    public SecureBufferBuilder stepr() { return new SecureBufferBuilder(factory.r()); }
    public SecureBufferBuilder steps() { return new SecureBufferBuilder(factory.s()); }
    public SecureBufferBuilder stept() { return new SecureBufferBuilder(factory.t()); }
    public SecureBufferBuilder stepu() { return new SecureBufferBuilder(factory.u()); }
    public SecureBufferBuilder stepv() { return new SecureBufferBuilder(factory.v()); }
    public SecureBufferBuilder stepw() { return new SecureBufferBuilder(factory.w()); }
    public SecureBufferBuilder stepx() { return new SecureBufferBuilder(factory.x()); }
    public SecureBufferBuilder stepy() { return new SecureBufferBuilder(factory.y()); }
    public SecureBufferBuilder stepz() { return new SecureBufferBuilder(factory.z()); }
}
