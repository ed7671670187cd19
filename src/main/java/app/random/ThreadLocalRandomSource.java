package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import random.RandomSourceBase;

/** Create platform random numbers directly from [ThreadLocalRandom]. */
public final class ThreadLocalRandomSource extends RandomSourceBase {
   @Override
   public final Random createRandom() {
      // ThreadLocalRandom is bound to the calling thread, so the returned instance should not be
      // shared across threads.
      return ThreadLocalRandom.current();
   }
}
