/*
 * Topic record; loadTopics fills every field except topicPoint.
 */
package com.bradedex.play.module;

public class Topic {
    
    public int topicId;
    public String topicAlias;
    public String topicName;
    public String topicPointDescription;
    public int topicPoint;
    public int topicPrivilegeRequire;
}
