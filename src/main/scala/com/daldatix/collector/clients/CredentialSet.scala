package com.daldatix.collector.clients

import com.daldatix.dataobjects.net.Subnet

/**
 * Named credentials that apply to the devices whose address is in one of the subnets.
 *
 * @param id the server's id of the set; None for a set made locally.
 */
case class CredentialSet(id: Option[Long], name: String, credentials: Seq[Credentials], subnets: Seq[SubnetWithId])

/**
 * A subnet of a credential set, with the server's id of it, if any.
 */
case class SubnetWithId(id: Option[Long], subnet: Subnet)
