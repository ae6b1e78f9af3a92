/*
 * Five values kept in smaStatus.status: two browsing modes and three file-operation modes.
 */
package os.tools.manager;

enum scriptManagerActivity$thisStatus {
    BROWSING,
    BROWSING_MULTISELECT,
    COPYNG,
    MOVING,
    LINKING
}
