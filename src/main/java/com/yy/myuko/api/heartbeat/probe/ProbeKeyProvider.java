/*
 * Interface that supplies a list of ProbePubKey entries through its single keys method.
 */
package com.yy.myuko.api.heartbeat.probe;

import java.util.List;

public interface ProbeKeyProvider {

    List<ProbePubKey> keys();
}
