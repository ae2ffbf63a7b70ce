/*
 * Component subclass that adds nothing to Component's state or behaviour.
 */
package com.sshtools.vmmake;

public class Package extends Component {


}
