/*
 * Checks that initialize installs a JavaFutureEnsemble whose members are A and C, in that order,
 * each built with JavaFutureMultiMetadata. B's factory throws DisabledException, and B is not
 * among the members.
 */
package cinnamon.instrument.java.future;

import cinnamon.shaded.typesafe.config.Config;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class InitializeJavaFutureInstrumentationTest {
  public static class Member extends JavaFutureInstrumentation {
    public final JavaFutureMultiMetadata metadata;
    /**
     * The cast makes a Member usable only with multi metadata, which lets the test read index and
     * size.
     */
    Member(JavaFutureMetadata metadata) { this.metadata = (JavaFutureMultiMetadata) metadata; }
  }

  public static final class A extends Member {
    public static JavaFutureInstrumentation create(Config config, JavaFutureMetadata metadata) { return new A(metadata); }
    private A(JavaFutureMetadata metadata) { super(metadata); }
  }

  public static final class B {
    /**
     * B's create has no parameters, so under Reflective's matching it fits any argument list, and
     * it declares JavaFutureInstrumentation as its return type even though B does not extend it.
     */
    public static JavaFutureInstrumentation create() throws JavaFutureInstrumentation.DisabledException {
      throw new JavaFutureInstrumentation.DisabledException("off in tests");
    }
  }

  public static final class C extends Member {
    public static JavaFutureInstrumentation create(Config config, JavaFutureMetadata metadata) { return new C(metadata); }
    private C(JavaFutureMetadata metadata) { super(metadata); }
  }

  @Test
  public void installsAnEnsembleOfTheEnabledMembers() {
    InitializeJavaFutureInstrumentation.initialize();

    final List<JavaFutureInstrumentation> members = ((JavaFutureEnsemble) JavaFutureInstrumentation.get()).instrumentations;
    assertEquals(2, members.size());
    final Member a = (A) members.get(0);
    final Member c = (C) members.get(1);
    // A was told size 3 and C size 2 while the ensemble ends with 2 members, so the size a member
    // sees is not the final member count.
    assertEquals(0, a.metadata.index);
    assertEquals(3, a.metadata.size);
    assertEquals(1, c.metadata.index);
    assertEquals(2, c.metadata.size);
  }
}
