/*
 * Callbacks that receive mesh events: lists of visible and connectable nodes, incoming messages as
 * address and payload bytes, a send status code, start and stop outcomes, and connection progress.
 */
package com.elderex.mesh;

import java.util.ArrayList;

public interface ElderexMeshDelegate {

    void onUpdateVisibleAndConnectableNodes(ArrayList<ElderexMeshNode> meshNodes);
    void onReceiveMeshMessage(byte[] address, byte[] payload);
    void onSendMeshMessage(int status);

    void startSucceed();
    void startFailed();
    void stopSucceed();
    void stopFailed();

    void meshIsConnectingToNode(ElderexMeshNode meshNode);
    void meshConnectionSucceed(ElderexMeshNode meshNode);
    void meshIsDisconnecting();
    void meshDisconnected();
}
