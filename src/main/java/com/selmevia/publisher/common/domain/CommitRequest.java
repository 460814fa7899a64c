package com.selmevia.publisher.common.domain;

import jakarta.xml.bind.annotation.XmlRootElement;

/** asks the media server to commit the records it was sent */
@XmlRootElement
public class CommitRequest {
}
