// Stand-in for SCore's SObjectInterface (com.ssomar.score.sobject.SObjectInterface): an object with an id.
package com.ssomar.score.sobject;

public interface SObjectInterface {
    String getId();
}
