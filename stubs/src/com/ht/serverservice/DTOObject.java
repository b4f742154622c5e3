/* Stand-in for the cloud client library (not in this repo): an object the service answers with. */
package com.ht.serverservice;

public abstract class DTOObject {
}
