// Stand-in for com.afollestad.materialdialogs.DialogAction (material-dialogs 0.9.6.0, which needs
// support libraries no registry here serves): the button a MaterialDialog callback reports.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
